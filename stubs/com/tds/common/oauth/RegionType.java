// Stand-in for the maker's RegionType: mainland China or the international region.
package com.tds.common.oauth;

public enum RegionType {
    CN, IO
}

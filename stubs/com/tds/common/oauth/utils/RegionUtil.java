// Stand-in for the maker's RegionUtil: region 0 is CN, any other value the international region.
package com.tds.common.oauth.utils;

import com.tds.common.oauth.RegionType;

public class RegionUtil {
    public static RegionType getRegionType(int regionType) {
        return regionType == 0 ? RegionType.CN : RegionType.IO;
    }
}

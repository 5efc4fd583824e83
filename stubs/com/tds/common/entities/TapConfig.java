// Stand-in for the maker's TapConfig: the app's client settings.
package com.tds.common.entities;

public class TapConfig {
    public String clientId;
    public String clientToken;
    public int regionType;
    public TapBillboardConfig tapBillboardConfig = new TapBillboardConfig();
}

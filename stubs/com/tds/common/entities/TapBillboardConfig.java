// Stand-in for the maker's TapBillboardConfig: the panel server, its dimensions and template.
package com.tds.common.entities;

import java.util.HashSet;
import java.util.Set;

public class TapBillboardConfig {
    public String serverUrl;
    public Set<Pair<String, String>> dimensionSet = new HashSet<>();
    public String template;
}

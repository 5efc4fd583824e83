// Stand-in for the maker's HostReplaceUtil: a setting that maps a base URL to another, such as a server on this machine.
package com.tds.common.net.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostReplaceUtil {
    private static final HostReplaceUtil INSTANCE = new HostReplaceUtil();
    private final Map<String, String> replacements = new ConcurrentHashMap<>();

    public static HostReplaceUtil getInstance() {
        return INSTANCE;
    }

    public void setReplacedHost(String host, String replacement) {
        replacements.put(host, replacement);
    }

    public String getReplacedHost(String host) {
        return replacements.getOrDefault(host, host);
    }
}

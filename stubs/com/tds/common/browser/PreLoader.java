// Stand-in for the maker's web page preloader: there is no web engine here, so it only logs the URL.
package com.tds.common.browser;

import android.util.Log;

public class PreLoader {
    private static final PreLoader INSTANCE = new PreLoader();

    public static PreLoader getInstance() {
        return INSTANCE;
    }

    public void preload(String url) {
        Log.i("PreLoader", "preload " + url);
    }
}

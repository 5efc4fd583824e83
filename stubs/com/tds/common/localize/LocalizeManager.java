// Stand-in for the maker's LocalizeManager: the preferred language is the default Locale's.
package com.tds.common.localize;

import java.util.Locale;

public class LocalizeManager {
    public static String getPreferredLanguageString() {
        return Locale.getDefault().toLanguageTag();
    }
}

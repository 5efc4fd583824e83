// Stand-in for the maker's DeviceUtils: the device's maker and model.
package com.tds.common.utils;

import android.os.Build;

public class DeviceUtils {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}

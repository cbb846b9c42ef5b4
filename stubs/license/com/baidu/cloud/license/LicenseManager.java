/*
 * Stand-in for the licence service of the library's maker, which can't be had here. It refuses
 * every licence, so the search stops at the licence check.
 */
package com.baidu.cloud.license;

import android.content.Context;

public class LicenseManager {

    public static void init(Context context, String licenseID) {
    }

    public static boolean isValid() {
        return false;
    }

    public static boolean isCastLicenseValid() {
        return false;
    }
}

/*
 * Returns the running app's version name, looked up in PackageManager by its own package name.
 */
package com.dravevel.daqsoftdemo.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    /**
     * The version name of the installed package, as its manifest gives it.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}

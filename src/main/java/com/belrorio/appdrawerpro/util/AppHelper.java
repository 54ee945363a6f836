package com.belrorio.appdrawerpro.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Questions about the apps installed on the device.
 */
public class AppHelper {

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Counts installed applications; launchableOnly keeps those with a launch intent (the set
     * TemplateDAO.refreshInstalledApplications stores), userAppsOnly leaves out system apps.
     */
    public static int getInstalledPackagesCount(PackageManager packageManager, boolean launchableOnly, boolean userAppsOnly) {
        int count = 0;
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            if (launchableOnly && packageManager.getLaunchIntentForPackage(info.packageName) == null) {
                continue;
            }
            if (userAppsOnly && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            count++;
        }
        return count;
    }
}

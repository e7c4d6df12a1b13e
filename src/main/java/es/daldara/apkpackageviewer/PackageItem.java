/*
 * Captures one installed package's label, icon, version, system flag, update time and APK path
 * once, at construction, into final fields that the list, sorting and filtering afterwards only
 * read. buildFileName joins a chosen subset of those values into the file name for an APK copy. It
 * reads that choice from the default shared preferences on every call.
 */
package es.daldara.apkpackageviewer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * One installed package as the list shows it. Label and icon are loaded here, on the loader's
 * thread, so binding a row does no package manager work.
 */
public class PackageItem {

    private final String name;
    private final String packageName;
    private final String versionName;
    private final int versionCode;
    private final boolean system;
    private final long lastUpdateTime;
    private final File apkFile;
    private final Drawable icon;

    PackageItem(PackageManager manager, PackageInfo info) {
        ApplicationInfo application = info.applicationInfo;
        name = application.loadLabel(manager).toString();
        packageName = info.packageName;
        versionName = info.versionName;
        versionCode = info.versionCode;
        // Only the FLAG_SYSTEM bit matters; the adapter hides such packages unless system apps are
        // shown.
        system = (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        lastUpdateTime = info.lastUpdateTime;
        // A package without a sourceDir gets a null file, so callers of getApkFile must allow for
        // null.
        apkFile = application.sourceDir == null ? null : new File(application.sourceDir);
        icon = application.loadIcon(manager);
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isSystem() {
        return system;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public File getApkFile() {
        return apkFile;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The name parts stored under "n" (default "0,2": app name and version name), in that order,
     * joined with "_", plus ".apk". Parts: 0 app name, 1 package name, 2 version name,
     * 3 version code.
     */
    public String buildFileName(Context context) {
        // The setting is read on every call, so a changed naming setting applies to the next copy
        // without rebuilding any items.
        String[] keys = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("n", "0,2").split(",");
        StringBuilder fileName = new StringBuilder();
        for (String key : keys) {
            if (fileName.length() > 0) {
                fileName.append('_');
            }
            // Any number other than 0, 1 or 2 appends the version code, and a part that is not an
            // integer makes parseInt throw. With "n" set to "1,3" and version code 7, the result
            // is "com.example.alpha_7.apk".
            switch (Integer.parseInt(key)) {
                case 0:
                    fileName.append(name);
                    break;
                case 1:
                    fileName.append(packageName);
                    break;
                case 2:
                    fileName.append(versionName);
                    break;
                default:
                    fileName.append(versionCode);
                    break;
            }
        }
        return fileName.append(".apk").toString();
    }
}

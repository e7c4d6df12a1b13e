/*
 * Builds folder paths on the external storage as strings, with or without a trailing separator,
 * and resolves the download folder from the "f" preference.
 */
package es.daldara.apkpackageviewer.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Folders on the external storage. A true argument adds a trailing separator, so a file name can
 * be appended directly.
 */
public final class StoragePaths {

    /**
     * No instances; every member is static.
     */
    private StoragePaths() {
    }

    public static String getExternalStorageDir(boolean trailingSeparator) {
        return withSeparator(Environment.getExternalStorageDirectory(), trailingSeparator);
    }

    /**
     * The public Download folder of the external storage.
     */
    public static String getDefaultDownloadDir(boolean trailingSeparator) {
        return withSeparator(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), trailingSeparator);
    }

    /**
     * The folder stored under "f", else the default one; it always ends in a separator.
     */
    public static String getDownloadPath(Context context) {
        // The stored path comes back unchanged apart from the separator, and nothing here checks
        // that the folder exists. Example: "/no/such/folder" becomes "/no/such/folder/".
        String path = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("f", getDefaultDownloadDir(true));
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    private static String withSeparator(File folder, boolean trailingSeparator) {
        return trailingSeparator ? folder.getAbsolutePath() + File.separator : folder.getAbsolutePath();
    }
}

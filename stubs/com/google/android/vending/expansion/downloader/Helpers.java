/*
 * Stand-in for Google's Play expansion downloader library, which no package registry serves. It
 * keeps the members this app calls. Google Play's licence server is not rebuilt: see
 * impl.DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    /**
     * The folder of the app's expansion files: Android/obb/<package> on the external storage.
     */
    public static String getSaveFilePath(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName()).getPath();
    }

    /**
     * main.<version>.<package>.obb, or patch.<version>.<package>.obb when not main.
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}

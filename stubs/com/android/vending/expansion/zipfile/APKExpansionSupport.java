/*
 * Stand-in for Google's Play expansion zip library, which no package registry serves. It keeps
 * the members this app calls and reads the expansion files with java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * Opens the main expansion file of that version and, when patchVersion is above 0, the patch
     * file, from the folder where the downloader saves them.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        List<String> zipFileNames = new ArrayList<>();
        zipFileNames.add(expansionFile(ctx, true, mainVersion));
        if (patchVersion > 0) {
            zipFileNames.add(expansionFile(ctx, false, patchVersion));
        }
        // A missing file makes this throw; the library skips it.
        return new ZipResourceFile(zipFileNames);
    }

    private static String expansionFile(Context ctx, boolean main, int version) {
        return new File(Helpers.getSaveFilePath(ctx), Helpers.getExpansionAPKFileName(ctx, main, version)).getPath();
    }
}

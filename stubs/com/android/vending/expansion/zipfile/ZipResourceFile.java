/*
 * Stand-in for Google's Play expansion zip library, which no package registry serves. It keeps
 * the members this app calls and reads the expansion files with java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entries of one or more zip files, read when it is made.
 */
public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;

        ZipEntryRO(String zipFileName, String fileName) {
            mZipFileName = zipFileName;
            mFileName = fileName;
        }
    }

    private final List<ZipEntryRO> entries = new ArrayList<>();

    public ZipResourceFile(List<String> zipFileNames) throws IOException {
        for (String zipFileName : zipFileNames) {
            try (ZipFile zip = new ZipFile(zipFileName)) {
                Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                while (zipEntries.hasMoreElements()) {
                    // Repeated names all stay here; the library keeps one per name.
                    entries.add(new ZipEntryRO(zipFileName, zipEntries.nextElement().getName()));
                }
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.toArray(new ZipEntryRO[0]);
    }
}

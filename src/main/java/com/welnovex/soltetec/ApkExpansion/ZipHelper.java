package com.welnovex.soltetec.ApkExpansion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts zip files, such as the expansion file that brings the face models.
 */
public class ZipHelper {

    /**
     * Extracts every entry of the zip file into the target folder, keeping the entries' paths.
     */
    public static void unzip(String zipPath, File targetDir) throws IOException {
        // Files already at the target paths are overwritten. The zip is closed even when an entry
        // fails.
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry may come before the entry for its folder, or without one, so the
                // folders are made here too.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the entry. Every chunk is written before the
                    // next read.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}

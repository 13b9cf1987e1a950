/*
 * Stand-in for Google's Play expansion downloader library, which no package registry serves. It
 * keeps the members this app calls. Google Play's licence server is not rebuilt: see
 * impl.DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

/**
 * How far a download has come, in bytes.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}

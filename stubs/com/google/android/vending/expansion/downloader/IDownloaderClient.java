/*
 * Stand-in for Google's Play expansion downloader library, which no package registry serves. It
 * keeps the members this app calls. Google Play's licence server is not rebuilt: see
 * impl.DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the download service tells the activity that shows the download.
 */
public interface IDownloaderClient {
    /**
     * These values differ from the library's, so compare states by name only.
     */
    int STATE_IDLE = 1;
    int STATE_DOWNLOADING = 2;
    int STATE_COMPLETED = 3;
    int STATE_PAUSED_WIFI_DISABLED = 4;
    int STATE_PAUSED_NEED_WIFI = 5;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 6;
    int STATE_FAILED_UNLICENSED = 7;
    int STATE_FAILED_FETCHING_URL = 8;
    int STATE_FAILED_SDCARD_FULL = 9;
    int STATE_FAILED_CANCELED = 10;
    int STATE_FAILED = 11;
    int STATE_FETCHING_URL = 12;
    int STATE_CONNECTING = 13;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}

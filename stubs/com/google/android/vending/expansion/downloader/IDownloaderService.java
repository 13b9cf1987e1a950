/*
 * Stand-in for Google's Play expansion downloader library, which no package registry serves. It
 * keeps the members this app calls. Google Play's licence server is not rebuilt: see
 * impl.DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the activity tells the download service.
 */
public interface IDownloaderService {
    /**
     * Registers the client's Messenger, which gets the current state at once.
     */
    void onClientUpdated(Messenger clientMessenger);
}

package com.welnovex.soltetec.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Alarm receiver for the downloader.
 * When received the receiver will start the DownloaderService if a download is required.
 *
 */

public class SolteTecAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
             // Starts SolteTecDownloaderService only when expansion files still need downloading.
             // NameNotFoundException is only logged.
             DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, SolteTecDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}

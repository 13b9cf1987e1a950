package com.welnovex.soltetec.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloader service for the APK expansion files.
 * The bulk of the work is handled by the DownloaderService class.
 * Points to the custom alarm receiver to use to pass state info back to the client.
 *
 */

public class SolteTecDownloaderService extends DownloaderService {

    // You must use the public key belonging to your publisher account
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Replace with your own random salt
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    public String getPublicKey() {
        // The downloader uses this key to verify licensing responses.
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Alarms are delivered to SolteTecAlarmReceiver, which restarts this service when needed.
        return SolteTecAlarmReceiver.class.getName();
    }

}

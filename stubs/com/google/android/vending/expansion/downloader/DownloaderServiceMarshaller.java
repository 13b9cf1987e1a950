/*
 * Stand-in for Google's Play expansion downloader library, which no package registry serves. It
 * keeps the members this app calls. Google Play's licence server is not rebuilt: see
 * impl.DownloaderService.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    /**
     * An IDownloaderService that sends its calls to the service's Messenger.
     */
    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        // Only onClientUpdated is here; the library's proxy also pauses, resumes and aborts.
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                message.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    Log.e("DownloaderService", "The download service is gone", e);
                }
            }
        };
    }
}

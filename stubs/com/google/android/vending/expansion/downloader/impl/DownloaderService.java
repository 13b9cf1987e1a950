/*
 * Stand-in for Google's Play expansion downloader library, which no package registry serves. It
 * keeps the members this app calls. Google Play's licence server is not rebuilt: see
 * impl.DownloaderService.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Downloads the expansion files and tells the bound client its state.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int state = IDownloaderClient.STATE_IDLE;
    private Messenger client = null;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other requests are ignored; the library also pauses, resumes and aborts.
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
                sendState();
            }
        }
    });

    /**
     * Never read by this stub, unlike the library's licence check.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The files' addresses come with the licence from Google Play's licence server. That
        // server is not rebuilt here: its stand-in refuses every request, so the download fails
        // as unlicensed and nothing is downloaded.
        state = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendState();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void sendState() {
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "The client is gone", e);
        }
    }
}

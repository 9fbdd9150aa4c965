/*
 * Keeps the one download's state in static fields that screens read: start() and stop() open and
 * close the window, and canStart() allows a new download only while started with no offer in
 * flight. start(Offer) resets the cancel flag and the byte count before the worker thread runs
 * download(). That worker writes the package file and counts bytes into progress. A finished,
 * uncancelled copy goes on to install, store status 1 and report; any other end deletes the file.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.wiyun.offer.cache.Offer;
import com.wiyun.offer.cache.OfferDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * One direct download at a time, on its own thread, into .wiyun/wioffer/ on external storage. It
 * broadcasts com.wiyun.offer.ACTION_DOWNLOAD_START, _PROGRESS, then _SUCCESS or _FAILED; on success
 * it hands the package to Installer and reports "download" as a market offer does.
 */
class DownloadState {
    private static boolean started;
    private static boolean cancelled;
    private static Offer currentOffer;
    /**
     * Content length as the connection gives it; URLConnection returns -1 when the server sends
     * none.
     */
    private static int totalSize;
    private static int progress;

    static void start() {
        started = true;
    }

    /**
     * Sets the cancel flag too, so a running loop stops before its next read.
     */
    static void stop() {
        cancel();
        started = false;
    }

    static boolean canStart() {
        return started && currentOffer == null;
    }

    static Offer getCurrentOffer() {
        return currentOffer;
    }

    static int getTotalSize() {
        return totalSize;
    }

    static int getProgress() {
        return progress;
    }

    static void cancel() {
        cancelled = true;
    }

    static void start(final Offer offer) {
        currentOffer = offer;
        cancelled = false;
        progress = 0;
        new Thread() {
            @Override
            public void run() {
                download(offer);
            }
        }.start();
    }

    private static void download(Offer offer) {
        Context context = WiOffer.getContext();
        File file = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/" + offer.getPackageName() + ".apk");
        boolean done = false;
        try {
            URLConnection conn = new URL(offer.getPackageUrl()).openConnection();
            InputStream in = conn.getInputStream();
            totalSize = conn.getContentLength();
            context.sendBroadcast(new Intent("com.wiyun.offer.ACTION_DOWNLOAD_START"));
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int n;
            // The cancel flag is checked before each read, so a cancel takes effect within one
            // 4096-byte chunk; a read of 0 or -1 ends the loop.
            while (!cancelled && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                progress += n;
                context.sendBroadcast(new Intent("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS"));
            }
            out.close();
            in.close();
            // A loop ended by cancel counts as failure, so the partial file is deleted below.
            done = !cancelled;
        } catch (IOException e) {
        }
        // Cleared before either broadcast, so receivers already see canStart() true.
        currentOffer = null;
        if (done) {
            context.sendBroadcast(new Intent("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS"));
            Installer.install(file);
            WiOffer.onOfferClicked(offer);
            OfferDatabase.setStatusPending(offer.getId(), 1);
            CoinTracker.trackEvent(offer.getId(), "download");
        } else {
            file.delete();
            context.sendBroadcast(new Intent("com.wiyun.offer.ACTION_DOWNLOAD_FAILED"));
        }
    }
}

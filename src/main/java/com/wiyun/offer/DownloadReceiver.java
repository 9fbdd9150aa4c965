/*
 * Updates an OfferList's views directly from the broadcasts it receives, taking sizes from
 * DownloadState rather than from the intent. Any action other than start, progress and reload is
 * treated as the end of a download.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Moves OfferList's download bar with DownloadState's broadcasts, closes the list after a download
 * when WiOffer.shouldCloseWhenDownloaded(), and reloads the page on com.wiyun.offer.ACTION_RELOAD.
 */
class DownloadReceiver extends BroadcastReceiver {
    private OfferList list;

    DownloadReceiver(OfferList list) {
        this.list = list;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.wiyun.offer.ACTION_DOWNLOAD_START".equals(action)) {
            // The maximum comes from DownloadState's total, so DownloadState must hold the new
            // size before the start broadcast arrives.
            list.downloadSeekBar.setMax(DownloadState.getTotalSize());
            list.downloadBar.setVisibility(View.VISIBLE);
        } else if ("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS".equals(action)) {
            list.downloadSeekBar.setProgress(DownloadState.getProgress());
        } else if ("com.wiyun.offer.ACTION_RELOAD".equals(action)) {
            list.webView.reload();
        } else {
            // Every other action, successful or not, ends the download: the offer is cleared and
            // the bar hidden. Only success may also close the list.
            list.currentOffer = null;
            list.downloadBar.setVisibility(View.GONE);
            if ("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS".equals(action) && WiOffer.shouldCloseWhenDownloaded()) {
                list.finish();
            }
        }
    }
}

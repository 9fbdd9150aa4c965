/*
 * Mirrors a save's upload progress into the SaveGameDialog's fields and progress bar, and ignores
 * every other WiGameClient callback.
 */
package com.wiyun.game;

/**
 * Shows a save's upload progress in the SaveGameDialog's bar.
 */
class SaveGameClient extends WiGameClient {
    private final SaveGameDialog dialog;

    SaveGameClient(SaveGameDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void wyGameSaveStart(String name, final int totalSize) {
        // These callbacks arrive on WiGameApi's upload thread, so the dialog's fields and bar are
        // changed only inside runOnUiThread.
        dialog.runOnUiThread(new Runnable() {
            public void run() {
                // Progress is reset to 0 so that a second save does not start from the last save's
                // value.
                dialog.uploadMax = totalSize;
                dialog.uploadProgress = 0;
                dialog.progressBar.setMax(totalSize);
                dialog.progressBar.setProgress(0);
            }
        });
    }

    @Override
    public void wyGameSaveProgress(String name, final int uploadedSize) {
        dialog.runOnUiThread(new Runnable() {
            public void run() {
                dialog.uploadProgress = uploadedSize;
                dialog.progressBar.setProgress(uploadedSize);
            }
        });
    }
}

/*
 * Builds two-button alert dialogs whose clicks go to one listener together with the id the dialog
 * was built with. One listener can therefore serve several dialogs and still tell them apart. The
 * button labels are string resource ids, while the title and message are plain text.
 */
package com.wiyun.game.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class DialogHelper {
    /**
     * The answer of a dialog made by createAlertDialog, with the id it was made with.
     */
    public interface OnDialogResultListener {
        void onPositiveClick(int id);

        void onNegativeClick(int id);
    }

    /**
     * The listener is called on every button click, so it must not be null. AlertDialog buttons
     * dismiss the dialog by default. The dialog is only created here, and the caller shows it.
     */
    public static Dialog createAlertDialog(Activity activity, final int id, int icon, String title, String message,
            int positiveTextId, int negativeTextId, final OnDialogResultListener listener) {
        return new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick(id);
                    }
                })
                .setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick(id);
                    }
                })
                .create();
    }
}

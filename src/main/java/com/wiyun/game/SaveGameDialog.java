/*
 * Uploads a saved game described by the intent extras, showing a progress message with a hide
 * button. onPostCreate saves at once when logged in, waits while a login is already running, and
 * otherwise starts a login. A successful type-6 reply then makes the same save call, and the
 * type-76 reply reports the outcome through WiGame and closes the activity. The event listener and
 * the client are registered in readIntent and removed in onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.EventMessage;

public class SaveGameDialog extends Activity implements View.OnClickListener, EventListener {
    private WiGameClient wiGameClient;
    private String gameName;
    private String gameDescription;
    private byte[] saveBlob;
    private byte[] saveImage;
    String message;

    int uploadProgress;
    int uploadMax;

    // UI
    ProgressBar progressBar;
    TextView hintLabel;

    public SaveGameDialog() {
        // The client is created at construction time, so readIntent and onDestroy register and
        // remove the same instance.
        wiGameClient = new SaveGameClient(this);
    }

    private void readIntent() {
        Intent i = getIntent();
        message = i.getStringExtra("message");
        gameName = i.getStringExtra("name");
        gameDescription = i.getStringExtra("description");
        saveBlob = i.getByteArrayExtra("blob");
        saveImage = i.getByteArrayExtra("image");

        // Registering here, from onCreate, means the listener is in place before onPostCreate can
        // start a login or a save.
        EventDispatcher.getInstance().addListener(this);
        WiGame.addWiGameClient(wiGameClient);
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(ResourceLookup.getId("wy_pb_upload"));
        hintLabel = (TextView) findViewById(ResourceLookup.getId("wy_tv_progress_hint"));
        hintLabel.setText(message);

        findViewById(ResourceLookup.getId("wy_b_hide")).setOnClickListener(this);
    }

    @Override
    public void onEvent(final EventMessage msg) {
        switch (msg.type) {
            // A failed type-6 reply shows its text and closes without saving. Success starts the
            // save that onPostCreate held back.
            case 6:
                if (msg.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SaveGameDialog.this, (String)msg.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    WiGameApi.saveGame(null, gameName, gameDescription, saveBlob, saveImage);
                }
                break;

            case 76:
                // The save result is handled here: propagate is set to false, the outcome is sent
                // to WiGame on the UI thread, and finish is called without waiting for those
                // runnables.
                msg.propagate = false;

                if (msg.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            WiGame.notifySaveGameFailed(gameName);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            WiGame.notifySaveGameSucceeded(gameName);
                        }
                    });
                }

                finish();
                break;
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        // Hiding only finishes the activity. onDestroy then unregisters it, so a result that
        // arrives later is not reported by this activity.
        if (id == ResourceLookup.getId("wy_b_hide")) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLookup.getLayout("wy_activity_save_game_dialog"));

        readIntent();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.getInstance().removeListener(this);
        WiGame.removeWiGameClient(wiGameClient);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // While a login is running, nothing is sent here; the save waits for a successful type-6
        // reply.
        if (WiGame.isLoggedIn() || WiGame.isLoggingIn()) {
            if (WiGame.isLoggedIn()) {
                WiGameApi.saveGame(null, gameName, gameDescription, saveBlob, saveImage);
            }
        } else {
            WiGameApi.login(WiGame.getMyId());
        }
    }
}

/*
 * Declares every callback with an empty body, so a client registered with WiGame.addWiGameClient
 * overrides only what it needs. WiGame calls each callback on every registered client in turn.
 */
package com.wiyun.game;

/**
 * The game's callbacks from the game part; a client overrides what it needs. The upload callbacks
 * come from a background thread, the save results from the UI thread.
 */
public abstract class WiGameClient {
    /** A save of totalSize bytes starts uploading. */
    public void wyGameSaveStart(String name, int totalSize) {
    }

    /** uploadedSize bytes of the save have been sent. */
    public void wyGameSaveProgress(String name, int uploadedSize) {
    }

    public void wyGameSaved(String name) {
    }

    public void wyGameSaveFailed(String name) {
    }
}

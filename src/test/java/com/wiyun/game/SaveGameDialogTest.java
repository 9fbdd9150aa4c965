/*
 * Drives SaveGameDialog through the GameTest harness: open() registers a WiGameClient that records
 * every uploaded size and turns the saved and failed callbacks into SAVED messages on the spy,
 * then starts the dialog with one fixed set of save extras. Each test then awaits those messages
 * and checks that the dialog finished, what its progress bar reached and what the server stored.
 */
package com.wiyun.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.wiyun.game.event.EventMessage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.GameStandIn;

public class SaveGameDialogTest extends GameTest {
    static final int SAVED = -76;
    final List<Integer> progress = new ArrayList<Integer>();
    /**
     * Its length is the floor that saveWhenLoggedIn checks uploadMax against, and that test sets
     * byte 7 so the compare with the stored blob does not pass on all zero bytes alone.
     */
    final byte[] blob = new byte[20000];

    /** The game's client: the save's result goes to the spy's list as a message of type SAVED. */
    final WiGameClient client = new WiGameClient() {
        public void wyGameSaveProgress(String name, int uploadedSize) {
            progress.add(uploadedSize);
        }

        public void wyGameSaved(String name) {
            spy.onEvent(new EventMessage(SAVED, false, name));
        }

        public void wyGameSaveFailed(String name) {
            spy.onEvent(new EventMessage(SAVED, true, name));
        }
    };

    SaveGameDialog open() {
        WiGame.addWiGameClient(client);
        return open(SaveGameDialog.class, new Intent().putExtra("message", "Saving the game").putExtra("name", "slot1")
                .putExtra("description", "level 3").putExtra("blob", blob).putExtra("image", new byte[] {1, 2}));
    }

    @Test
    public void saveWhenLoggedIn() throws Exception {
        blob[7] = 42;
        login("carol");
        SaveGameDialog d = open();
        assertEquals("Saving the game", text(d, "wy_tv_progress_hint"));
        EventMessage saved = await(SAVED);
        assertFalse(saved.failed);
        assertEquals("slot1", saved.data);
        assertTrue(d.isFinishing());
        ProgressBar bar = view(d, "wy_pb_upload");
        // At least three progress callbacks must have come, and uploadMax must exceed the raw
        // blob's 20000 bytes; the bar and the last callback both end at uploadMax.
        assertTrue(progress.size() > 2 && d.uploadMax > blob.length);
        assertEquals(d.uploadMax, bar.getMax());
        assertEquals(d.uploadMax, bar.getProgress());
        assertEquals(d.uploadMax, (int) progress.get(progress.size() - 1));
        GameStandIn.Save save = server.game.save("carol", "slot1");
        assertEquals("level 3", save.description);
        assertArrayEquals(blob, save.blob);
        assertArrayEquals(new byte[] {1, 2}, save.image);
    }

    @Test
    public void logsInFirst() throws Exception {
        SaveGameDialog d = open();
        // With no one logged in, the dialog logs in first: the type-6 event carries the new id,
        // and the blob is then stored under that same id.
        assertEquals(WiGame.getMyId(), await(6).data);
        assertTrue(WiGame.isLoggedIn());
        assertFalse(await(SAVED).failed);
        assertArrayEquals(blob, server.game.save(WiGame.getMyId(), "slot1").blob);
        assertTrue(d.isFinishing());
    }

    @Test
    public void failuresAndHide() throws Exception {
        // Three dialogs in turn: a failed login finishes the first and toasts the server's error;
        // once logins work again, a failed save reports SAVED with failed set; the third finishes
        // when wy_b_hide is clicked.
        server.game.failLogins("sign-in is down");
        SaveGameDialog d = open();
        assertTrue(await(6).failed);
        assertEquals("sign-in is down", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
        assertFalse(WiGame.isLoggedIn());

        server.game.failLogins(null);
        login("dave");
        server.game.failSaves("disk full");
        d = open();
        assertTrue(await(SAVED).failed);
        assertTrue(d.isFinishing());

        d = open();
        click(d, "wy_b_hide");
        assertTrue(d.isFinishing());
    }
}

/*
 * Base for the Robolectric tests. Before each test it starts a StandInServer, points
 * WiGameApi.baseUrl at it, initialises WiGame with no player and registers a spy on the
 * EventDispatcher. After each test it destroys the screens it built, removes the spy and stops the
 * server. await() takes the spy's messages one type at a time while running the main looper, so
 * tests advance by waiting for events rather than for fixed times.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.EventMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The host's part: the stand-in server, WiGame.init, the screens; and what the tests read. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    StandInServer server;
    /**
     * Every controller from build(), so stopServer and idle() can destroy the screens a test
     * leaves.
     */
    final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
    /** Messages in the order the dispatcher gave them, to the spy after the screens' listeners. */
    final List<EventMessage> seen = new ArrayList<EventMessage>();
    final EventListener spy = new EventListener() {
        public void onEvent(EventMessage msg) {
            // Locked together with await(), which reads and removes on the test thread while
            // messages may come from other threads.
            synchronized (seen) {
                seen.add(msg);
            }
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        WiGameApi.baseUrl = server.baseUrl();
        WiGame.init(RuntimeEnvironment.getApplication());
        // Every test starts logged out and not logging in, whatever the one before left.
        WiGame.setMyId(null);
        WiGame.setLoggingIn(false);
        EventDispatcher.getInstance().addListener(spy);
    }

    @After
    public void stopServer() {
        for (ActivityController<?> c : controllers) {
            if (!c.get().isDestroyed()) {
                c.destroy();
            }
        }
        EventDispatcher.getInstance().removeListener(spy);
        WiGame.setMyId(null);
        server.stop();
    }

    <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        controllers.add(c);
        return c;
    }

    /** Opens the screen as Robolectric starts it, with the spy after its listener. */
    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen's listener is
        // registered before the spy is moved.
        T a = build(cls, intent).setup().get();
        // Removing and adding again puts the spy after the listener the screen just added.
        EventDispatcher.getInstance().removeListener(spy);
        EventDispatcher.getInstance().addListener(spy);
        return a;
    }

    /** Waits for the spy's next message of this type, then runs what it posted to the main thread. */
    EventMessage await(int type) throws Exception {
        // 2000 rounds with 5 ms sleeps give about 10 seconds before the AssertionError.
        for (int i = 0; i < 2000; i++) {
            idle();
            EventMessage found = null;
            synchronized (seen) {
                for (EventMessage m : seen) {
                    // Only the oldest matching message is taken; later ones of that type stay for
                    // the next await().
                    if (found == null && m.type == type) {
                        found = m;
                    }
                }
                seen.remove(found);
            }
            if (found != null) {
                // A second idle runs what the screen posted while handling the message, so
                // assertions see its result.
                idle();
                return found;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no event " + type);
    }

    /** Runs the main thread's work; as Android would, destroys the screens that finished. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing alone does not destroy a Robolectric activity, so tests that check isDestroyed
        // after a close rely on this.
        for (ActivityController<?> c : controllers) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.destroy();
            }
        }
    }

    void login(String id) throws Exception {
        WiGameApi.login(id);
        // The type 6 message must carry back the same id.
        assertEquals(id, await(6).data);
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(Activity a, String name) {
        return (V) a.findViewById(ResourceLookup.getId(name));
    }

    static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    void click(Activity a, String name) {
        view(a, name).performClick();
        idle();
    }

    static void assertToast(String name) {
        assertEquals(ResourceLookup.getString(name), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Runs one daemon thread, started when getInstance first builds the instance. The thread takes
 * messages off a first-in, first-out queue and hands each one to a snapshot of the listeners.
 * postEvent may be called from any thread; it only queues the message and wakes the dispatcher, so
 * posting never waits for listeners. Everything is delivered on this one thread, so a slow
 * listener delays every later message.
 */
package com.wiyun.game.event;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Delivers posted messages, one at a time and in order, on its own thread (not the UI thread), to the
 * listeners in the order they were added, until one of them clears the message's propagate flag.
 */
public class EventDispatcher implements Runnable {
    private static EventDispatcher instance;

    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private final LinkedList<EventMessage> events = new LinkedList<EventMessage>();

    private EventDispatcher() {
        Thread t = new Thread(this);
        t.setName("WiGame Event Dispatcher");
        // As a daemon, this thread never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void addListener(EventListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(EventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void postEvent(EventMessage msg) {
        synchronized (events) {
            events.add(msg);
            // One notify is enough, because the run loop is the only thread that waits on events.
            events.notify();
        }
    }

    public void run() {
        while (true) {
            EventMessage msg;
            synchronized (events) {
                // A loop rather than an if, so a wake-up with nothing queued goes back to waiting.
                // An interrupt ends the thread for good.
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                msg = events.removeFirst();
            }
            List<EventListener> active;
            synchronized (listeners) {
                // The list is copied under its lock so listeners can be added or removed while one
                // is running. A change takes effect from the next message.
                active = new ArrayList<EventListener>(listeners);
            }
            // propagate is checked before each listener, so if listener 1 of 3 clears it,
            // listeners 2 and 3 never see the message.
            for (int i = 0; i < active.size() && msg.propagate; i++) {
                try {
                    active.get(i).onEvent(msg);
                } catch (RuntimeException e) {
                    // One listener's fault must not stop the dispatcher.
                    e.printStackTrace();
                }
            }
        }
    }
}

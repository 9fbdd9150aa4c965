/*
 * Delivers offer events on one background daemon thread. postEvent queues events from any thread
 * and wakes the loop in run(), which passes each event first to handlers in the order they were
 * added, then to listeners, newest first. Registration methods change locked master lists and only
 * raise a flag; before the next event, the dispatch thread copies the lists into its own active
 * lists, so registering during dispatch never disturbs a loop in progress. Nothing is delivered
 * until start() is called, and stop() ends the loop.
 */
package com.wiyun.offer.event;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EventDispatcher implements Runnable {

    private static EventDispatcher instance;

    private EventDispatcher() {
    }

    /**
     * Creates the single shared dispatcher on first call and returns it afterwards.
     */
    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    private List<EventListener> listeners = new LinkedList<EventListener>();
    private List<EventListener> activeListeners = new LinkedList<EventListener>();
    private Queue<EventHandler> handlers = new LinkedList<EventHandler>();
    private List<EventHandler> activeHandlers = new LinkedList<EventHandler>();
    private Queue<OfferEvent> events = new LinkedList<OfferEvent>();
    /**
     * Set by registration methods and cleared by the dispatch thread after it copies the master
     * list; volatile, so the dispatch thread sees the flag without taking the lock.
     */
    private volatile boolean listenersChanged;
    private volatile boolean handlersChanged;

    private boolean stopped;

    public void postEvent(OfferEvent ev) {
        synchronized (this.events) {
            this.events.offer(ev);
            this.events.notify();
        }
    }

    public void addHandler(EventHandler eventHandler) {
        synchronized (this.handlers) {
            this.handlers.offer(eventHandler);
            this.handlersChanged = true;
        }
    }

    public void addListener(EventListener eventListener) {
        synchronized (this.listeners) {
            // Inserting at the head makes the most recently added listener the first to see each
            // event.
            this.listeners.add(0, eventListener);
            this.listenersChanged = true;
        }
    }

    /**
     * Each call starts a new thread running this same loop; the daemon flag lets the process exit
     * while the thread waits.
     */
    public void start() {
        this.stopped = false;
        Thread t = new Thread(this);
        t.setName("WiOffer Event Dispatcher");
        t.setDaemon(true);
        t.start();
    }

    public void removeHandler(EventHandler eventHandler) {
        synchronized (this.handlers) {
            this.handlers.remove(eventHandler);
            this.handlersChanged = true;
        }
    }

    public void removeListener(EventListener eventListener) {
        synchronized (this.listeners) {
            if (!this.listeners.isEmpty()) {
                this.listeners.remove(eventListener);
                this.listenersChanged = true;
            }
        }
    }

    public void stop() {
        synchronized (this.events) {
            // Set under the events lock and followed by notify, so a thread blocked in wait wakes
            // up and sees the flag.
            this.stopped = true;
            this.events.notify();
        }
    }

    @Override
    public void run() {
        while (!this.stopped) {
            OfferEvent ev;
            synchronized (this.events) {
                // A single wait rather than a loop: after waking, poll may still return null, for
                // example after an interrupt, and the outer loop simply checks again.
                if (this.events.isEmpty()) {
                    try {
                        this.events.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Once stopped, events still in the queue are left undelivered.
                if (this.stopped) {
                    ev = null;
                } else {
                    ev = this.events.poll();
                }
            }
            if (ev != null) {
                // The snapshot is rebuilt only after a registration change, not for every event.
                if (this.handlersChanged) {
                    synchronized (this.handlers) {
                        this.activeHandlers.clear();
                        this.activeHandlers.addAll(this.handlers);
                        this.handlersChanged = false;
                    }
                }
                // handlers, then listeners, get the event until one of them stops its propagation
                int count = this.activeHandlers.size();
                // A handler that clears ev.propagating keeps the remaining handlers and all
                // listeners from seeing the event.
                for (int i = 0; i < count && ev.propagating; ++i) {
                    this.activeHandlers.get(i).onEvent(ev);
                }
                if (ev.propagating) {
                    if (this.listenersChanged) {
                        synchronized (this.listeners) {
                            this.activeListeners.clear();
                            this.activeListeners.addAll(this.listeners);
                            this.listenersChanged = false;
                        }
                    }
                    count = this.activeListeners.size();
                    for (int i = 0; i < count && ev.propagating; ++i) {
                        this.activeListeners.get(i).onWYEvent(ev);
                    }
                }
            }
        }
    }
}

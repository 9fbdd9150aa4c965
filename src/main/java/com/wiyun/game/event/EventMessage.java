/*
 * Carries one WiGameApi reply from its Call thread to the listeners. All fields are public and
 * mutable, and the dispatcher reads propagate before handing the message to each listener.
 */
package com.wiyun.game.event;

/**
 * An answer of WiGameApi: its type number, whether it failed (data is then the error text), its data,
 * and whether it still goes on to the next listener.
 */
public class EventMessage {
    public int type;
    public boolean failed;
    public Object data;
    /** A listener clears this to keep the message from the listeners after it. */
    public boolean propagate = true;

    public EventMessage(int type, boolean failed, Object data) {
        this.type = type;
        this.failed = failed;
        this.data = data;
    }
}

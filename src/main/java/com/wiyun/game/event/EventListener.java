/*
 * Receives each EventMessage that EventDispatcher delivers, in the order listeners were added.
 */
package com.wiyun.game.event;

public interface EventListener {
    /** Called on the dispatcher's thread, not the UI thread. */
    void onEvent(EventMessage msg);
}

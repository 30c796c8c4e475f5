/*
 * Implemented by objects registered on the event sink to receive dispatched events.
 */
package com.belvemex.aCoDriver.data.event;

public interface IEventHandler {
    boolean onEvent(EventArgs e);
}

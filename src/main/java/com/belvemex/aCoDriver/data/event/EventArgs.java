/*
 * Base class for events, recording the object that raised each one.
 */
package com.belvemex.aCoDriver.data.event;

public class EventArgs {
    private final Object source;

    public EventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}

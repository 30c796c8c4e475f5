/*
 * System notification identified by its type, with an optional value whose class depends on the
 * type, such as a changed preference key.
 */
package com.belvemex.aCoDriver.data.event;

public class SystemEventArgs extends EventArgs {
    public final SystemEventValue.SystemEventTypes systemEventType;
    public final Object value;

    public SystemEventArgs(Object source, SystemEventValue.SystemEventTypes systemEventType) {
        // value is null for events that carry no data.
        this(source, systemEventType, null);
    }

    public SystemEventArgs(Object source, SystemEventValue.SystemEventTypes systemEventType, Object value) {
        super(source);
        this.systemEventType = systemEventType;
        this.value = value;
    }
}

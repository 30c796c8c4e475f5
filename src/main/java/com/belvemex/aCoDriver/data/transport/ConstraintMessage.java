/*
 * Gson transport form of a constraint: an integer type and its value as text.
 */
package com.belvemex.aCoDriver.data.transport;

public class ConstraintMessage {
    public int type;
    public String value;

    public ConstraintMessage(int type, String value) {
        this.type = type;
        this.value = value;
    }
}

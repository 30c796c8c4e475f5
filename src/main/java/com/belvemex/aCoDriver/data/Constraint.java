package com.belvemex.aCoDriver.data;

/**
 * One piece of the OCR text of a secondary sign, written TYPE:VALUE (e.g. "TIME:6-22"); a piece
 * without a known type is kept whole as TEXT.
 */
public class Constraint {
    public enum ConstraintType {TEXT, TIME, DAY, WEIGHT, VEHICLE, WEATHER}

    public final ConstraintType type;
    public final String value;

    public Constraint(String constraint) {
        ConstraintType foundType = ConstraintType.TEXT;
        String foundValue = constraint;
        int separator = constraint.indexOf(':');
        // A colon at index 0 or none at all keeps the whole string as TEXT. A null string throws
        // NullPointerException.
        if (separator > 0) {
            for (ConstraintType constraintType : ConstraintType.values()) {
                // Case-sensitive: "time:6-22" stays TEXT.
                if (constraintType.name().equals(constraint.substring(0, separator))) {
                    foundType = constraintType;
                    // Only the first colon splits: "TIME:6-22:x" gives the value "6-22:x".
                    foundValue = constraint.substring(separator + 1);
                }
            }
        }
        type = foundType;
        value = foundValue;
    }
}

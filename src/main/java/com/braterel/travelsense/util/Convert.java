package com.braterel.travelsense.util;

public class Convert {
    /**
     * Narrows a long that must fit an int (row counts, time differences); one that does not is a
     * programming error.
     */
    public static int safeLongToInt(long value) {
        // For example, 2147483648 (one past Integer.MAX_VALUE) throws here instead of wrapping to
        // -2147483648.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }
}

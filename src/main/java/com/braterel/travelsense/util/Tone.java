/*
 * Holds named integer tone codes as constants; each value is fixed here and does not follow
 * declaration order.
 */
package com.braterel.travelsense.util;

public class Tone {

    public static final int BEEP =              24;
    public static final int DIALTONE =          23;
    public static final int DOODLY_DOO =        86;
    public static final int CHIRP_CHIRP_CHIRP = 93;
    public static final int BEEP_BEEP_BEEP =    41;
    public static final int LONG_BEEP =         97;

}

package fi.telberix.tavi.utility;

public class IssueCodes {
    /**
     * Codes are spaced in tens; the values must stay unique.
     */
    public static final int ERROR_BAD_URL = 10;        // invalid URL address
    public static final int ERROR_TAVI_CRASHED = 20;   // unhandled or other error causing restart
    public static final int ERROR_OLD_VERSION = 30;    // data exchange related
}

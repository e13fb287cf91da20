package com.braterel.travelsense.bgloc;

/**
 * An error reported to JavaScript as the "error" event's code and message.
 */
public class PluginError {
    private final int errorCode;
    private final String errorMessage;

    /**
     * Both values pass to JavaScript as given; nothing here checks the code or the message.
     */
    public PluginError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

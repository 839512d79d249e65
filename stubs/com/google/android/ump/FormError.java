package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform consent SDK, which can't be had here: why an update or a
 * form failed.
 */
public class FormError {
    /**
     * Has no getter here; the SDK offers getErrorCode.
     */
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FormError " + errorCode + ": " + message;
    }
}

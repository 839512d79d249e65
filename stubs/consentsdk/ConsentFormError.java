package consentsdk;

/** Stand-in for the consent SDK, which can't be had here: why an update or a form failed. */
public class ConsentFormError {
    private final int errorCode;
    private final String message;

    public ConsentFormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ConsentFormError " + errorCode + ": " + message;
    }
}

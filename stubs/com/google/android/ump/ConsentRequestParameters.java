package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform consent SDK, which can't be had here: the parameters of
 * a consent update.
 */
public class ConsentRequestParameters {
    /**
     * Never read here; the SDK sends it with the update request.
     */
    private final boolean underAge;

    private ConsentRequestParameters(boolean underAge) {
        this.underAge = underAge;
    }

    public static class Builder {
        private boolean underAge;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAge);
        }
    }
}

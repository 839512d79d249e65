package consentsdk;

/** Stand-in for the consent SDK, which can't be had here: the parameters of a consent update. */
public class ConsentRequest {
    private final boolean underAge;

    private ConsentRequest(boolean underAge) {
        this.underAge = underAge;
    }

    public static class Builder {
        private boolean underAge;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public ConsentRequest build() {
            return new ConsentRequest(underAge);
        }
    }
}

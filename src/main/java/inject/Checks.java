/*
 * Static null check that throws a message-less NullPointerException or hands back its argument, so
 * it can wrap an expression inline.
 */
package inject;

/**
 * Argument checks for the providers.
 */
final class Checks {
    private Checks() {}

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}

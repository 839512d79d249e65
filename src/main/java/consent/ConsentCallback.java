package consent;

/**
 * ConsentManager passes false only when setup throws. Its other paths pass true.
 */
public interface ConsentCallback {
    void onResult(boolean allowed);
}

package consent;

/**
 * ConsentManager passes false when setup throws or the consent form fails to load. Its other
 * paths pass true.
 */
public interface ConsentCallback {
    void onResult(boolean allowed);
}

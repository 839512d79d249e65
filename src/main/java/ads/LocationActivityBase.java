package ads;

/**
 * The base of LocationTracker, which keeps all of the location logic itself and takes the
 * activity as an argument wherever it needs one.
 */
public abstract class LocationActivityBase {
}

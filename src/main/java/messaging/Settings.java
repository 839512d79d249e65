package messaging;

/**
 * An envelope's settings, which the envelope only holds and returns.
 */
public class Settings {
}

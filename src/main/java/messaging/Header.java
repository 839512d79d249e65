package messaging;

/**
 * An envelope's header, which the envelope only holds and returns.
 */
public class Header {
}

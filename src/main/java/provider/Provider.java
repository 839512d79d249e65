/*
 * Single-method interface with an untyped Object result, which callers must cast themselves.
 */
package provider;

/**
 * Supplies a value on each call to get.
 */
public interface Provider {
    Object get();
}

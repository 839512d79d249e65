/*
 * Holds an empty static method that applyLocale calls before setting locales.
 */
package app.data;

public abstract class NoOpCompat {

    public static void noOp() {
    }
}

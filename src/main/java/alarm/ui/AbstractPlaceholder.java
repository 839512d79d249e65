/*
 * Declares an empty abstract class in this package, with no fields or methods.
 */
package alarm.ui;

public abstract class AbstractPlaceholder {
}

/*
 * An abstract class with no members, so it adds no state or behaviour.
 */
package alarm.ui;

public abstract class AbstractPlaceholder2 {
}

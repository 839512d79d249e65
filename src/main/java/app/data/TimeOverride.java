/*
 * Supplies the current time: the system clock normally, or a stored instant while frozen. Each
 * change of the frozen state also resets the calendar's displayed time.
 */
package app.data;

import alarm.ui.CalendarFragment;

/**
 * Process-wide clock that can be frozen at a chosen instant. Obtain it through getInstance.
 */
public class TimeOverride {

    private long pausedAt;

    private boolean frozen = false;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile TimeOverride instance;

    private TimeOverride() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static TimeOverride getInstance() {
        if (instance == null) {
            synchronized (TimeOverride.class) {
                if (instance == null) {
                    instance = new TimeOverride();
                }
            }
        }
        return instance;
    }

    public long getNow() {
        if (!frozen) {
            return System.currentTimeMillis();
        } else {
            return pausedAt;
        }
    }

    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Unfreezing stores the current time in pausedAt, while setFrozen(true) on its own keeps the
     * earlier pausedAt.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        CalendarFragment.resetDisplayedTime();
        if (!frozen) {
            pausedAt = System.currentTimeMillis();
        }
    }

    /**
     * Sets pausedAt before freezing, because setFrozen(true) leaves it unchanged.
     */
    public void freezeAt(long time) {
        pausedAt = time;
        setFrozen(true);
    }
}

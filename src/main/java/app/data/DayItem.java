/*
 * Plain mutable holder with public fields and no logic; its text fields start empty rather than
 * null, and icon starts null until a cell is given one.
 */
package app.data;

import android.graphics.Bitmap;

/**
 * One cell of the month calendar: CalendarFragment fills it and DayAdapter binds it. time is the
 * cell's start in epoch seconds.
 */
public class DayItem {
    public long time;
    public String dayText = "";
    public String label = "";
    public String upperText = "";
    public String lowerText = "";
    public Bitmap icon;
    public int iconPadding;
    public boolean isHighlighted;
    public boolean isSouthern;
    public boolean isInMonth;
    public boolean isToday;
}

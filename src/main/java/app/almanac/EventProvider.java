/*
 * Contract for almanac event providers: listEvents yields occurrence times flagged active or not,
 * updateAlert advances stored settings, and the rest supply display text and icons.
 */
package app.almanac;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

public interface EventProvider
{
	public ArrayList<MoonEvent.EventTime> listEvents(int ttl, int count); // List of events
	public String getTitle();
	public Bitmap getIcon();
	public String getTag();
	public String getDescription();
	public MoonEvent getSettings();
	public String getSummary();
	public String getSubtitle();
	public void updateAlert();
	public void setIcon(ImageView view);
}

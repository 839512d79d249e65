/*
 * Schedules a repeating alert tied to entries 1 and 5 of SunCalc.moonPhaseTimes, moved earlier by
 * the settings' lead time. updateAlert calls findNextActiveTime, which calls listEvents, which
 * walks forward about a lunar month per step through nextFirstQuarter and flags each result by the
 * repeat rules decoded from the settings. The inherited event settings are the shared state:
 * listEvents reads their last event epoch and lead time, and updateAlert writes the new epoch and
 * the replaced one back.
 */
package app.almanac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quaveren.moonphasecalendar.R;

import app.data.SunCalc;

import ads.BitmapLoader;
import ads.AppUtils;

import alarm.ui.AlarmSetupFragment;

import java.util.ArrayList;

public class FirstQuarterEvent extends MoonEventBase
{
	public FirstQuarterEvent(Context context, MoonEvent settings) {
		super(context, settings);
	}

	/**
	 * Returns the first active time from a walk of at most 100 steps that stops at the first
	 * match, or null when no step is active, for example when the repeat is not counted and no
	 * weekday is selected.
	 */
	private Long findNextActiveTime() {
		ArrayList<MoonEvent.EventTime> events = listEvents(100,1);
		for (int i = 0; i<events.size(); ++i) {
			if (events.get(i).isActiveFlag) {
				return events.get(i).time;
			}
		}
		return null;
	}

	@Override
	public ArrayList<MoonEvent.EventTime> listEvents(int ttl, int count) {
		MoonEvent.RepeatInfo ri = new MoonEvent.RepeatInfo();
		ArrayList<MoonEvent.EventTime> res = new ArrayList<>();
		long currentTime = System.currentTimeMillis()/1000;
		// since never exceeds now, so the first step may accept an occurrence up to one day old as
		// long as it is not before the last fired epoch.
		long since =Math.min(event.getLastEventEpoch(),  currentTime);
		long nextEvent;
		event.decodeRepeat(ri);

		boolean active;
		int counter = ri.counted ? (int)ri.count : 2;
		int matches = 0;
		do  {
			active = false;
			ttl --;
			nextEvent = nextFirstQuarter(currentTime, since);
			if (ri.counted) {
				if (counter >= 0) {
					active= true;
					matches++;
					counter--;
				}
			}
			else {
				java.util.Calendar calendar = java.util.Calendar.getInstance();
				calendar.setTime(new java.util.Date(nextEvent * 1000));
				if (ri.monday && calendar.get(java.util.Calendar.DAY_OF_WEEK)== java.util.Calendar.MONDAY              ||
						ri.tuesday && calendar.get(java.util.Calendar.DAY_OF_WEEK)== java.util.Calendar.TUESDAY              ||
						ri.wednesday && calendar.get(java.util.Calendar.DAY_OF_WEEK)== java.util.Calendar.WEDNESDAY              ||
						ri.thursday && calendar.get(java.util.Calendar.DAY_OF_WEEK)== java.util.Calendar.THURSDAY              ||
						ri.friday && calendar.get(java.util.Calendar.DAY_OF_WEEK)== java.util.Calendar.FRIDAY              ||
						ri.saturday && calendar.get(java.util.Calendar.DAY_OF_WEEK)== java.util.Calendar.SATURDAY              ||
						ri.sunday && calendar.get(java.util.Calendar.DAY_OF_WEEK)== java.util.Calendar.SUNDAY              )
						{
							active = true;
							++matches;
						}
				}
			// Jumping 28 days (2,419,200 s) past the result pushes the next query into the
			// following cycle, and since at the same value rejects anything earlier.
			currentTime = nextEvent + 60*60*24*28;
			since = currentTime;
			res.add (new MoonEvent.EventTime(nextEvent, active));
		} while (ttl > 0 && counter > 0 && matches < count);
		Log.d("quaveRenCodeMEF", "getRepeatList ttl:" + ttl + " counter:" + counter + " active:" + matches + " repeat:" + ri);
		for (MoonEvent.EventTime event:res) Log.d("quaveRenCodeMEF", "EventTime " + event) ;
		return res;
	}

	@Override
	public String getTitle() {
		return String.format("%s", context.getString(R.string.first_quarter));
	}

	@Override
	public Bitmap getIcon() {
		Bitmap rawIcon = null;
		try {
			BitmapFactory.Options btmOptions = new BitmapFactory.Options();
			// inSampleSize 4 decodes at a quarter of the width and height; a failed decode is
			// logged and null is returned.
			btmOptions.inSampleSize = 4;
			rawIcon = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.moonIcons[1], btmOptions);
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeMEF","207");
		}
		return rawIcon;
	}

	@Override
	public String getDescription() {
		String description = event.getLabel();
		// A non-empty user label takes precedence over the built-in string.
		if (description != null && !description.isEmpty()) return description;
		return String.format("%s", context.getString(R.string.first_moon_alert));
	}

	@Override
	public void updateAlert ()  {
		event.setType(2L);
		event.setCategory(1L);
		long currentTime = System.currentTimeMillis()/1000;
		long lastTime = event.getEpoch();
		// Moves on only once the stored epoch has passed; the old epoch becomes the last event
		// epoch that listEvents uses as its lower bound. With no active time found the settings
		// stay unchanged.
		if (currentTime  >= lastTime) {
			Long nextEvent = findNextActiveTime();
			if ( nextEvent != null) {
				event.setLastEventEpoch(event.getEpoch());
				event.setEpoch(nextEvent);
			}
		}
	}

	public long nextFirstQuarter(long currentTime, long since) {
		long periods[];
		long nextTime;
		periods = SunCalc.moonPhaseTimes(currentTime, 8);
		long before = event.getBefore();
		// Example: currentTime 1,000,000, lead 600, entry 1 at 900,000 gives 899,400, below
		// 1,000,000 − 86,400 = 913,600, so entry 5 minus 600 is returned with no further check.
		nextTime = periods[1] - before;
		if (nextTime >= since && nextTime>= currentTime - 60*60*24) return nextTime;
		nextTime = periods[5] - before;
		return nextTime;
	}
}

/*
 * Schedules a repeating alert tied to entries 2 and 6 of SunCalc.moonPhaseTimes, moved earlier by
 * the settings' lead time. updateAlert reaches listEvents through findNextActiveTime, and
 * listEvents calls nextFullMoon once per step, advancing about a lunar month each time and
 * flagging results active by the decoded repeat rules. Everything persistent lives in the
 * inherited event settings, whose last event epoch bounds the search and whose epoch updateAlert
 * replaces.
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

public class FullMoonEvent extends MoonEventBase
{
	public FullMoonEvent(Context context, MoonEvent settings) {
		super(context, settings);
	}

	/**
	 * Walks at most 100 steps and stops at the first active one; null means none of them was
	 * active, as happens when the repeat is not counted and no weekday flag is set.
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
		// Taking the smaller of the last fired epoch and now lets an occurrence that is already
		// due, but under a day old, still be returned on the first step.
		long since =Math.min(event.getLastEventEpoch(),  currentTime);
		long nextEvent;
		event.decodeRepeat(ri);

		boolean active;
		int counter = ri.counted ? (int)ri.count : 2;
		int matches = 0;
		do  {
			active = false;
			ttl --;
			nextEvent = nextFullMoon(currentTime, since);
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
			// Adding 28 days (2,419,200 s) moves the next query past this cycle; since is raised
			// to the same value so an earlier time cannot repeat.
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
		return String.format("%s", context.getString(R.string.full_moon));
	}

	@Override
	public Bitmap getIcon() {
		Bitmap rawIcon = null;
		try {
			BitmapFactory.Options btmOptions = new BitmapFactory.Options();
			btmOptions.inSampleSize = 4;
			// The icon is decoded at a quarter of its width and height; any exception is logged
			// and the method returns null.
			rawIcon = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.moonIcons[2], btmOptions);
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeMEF","207");
		}
		return rawIcon;
	}

	@Override
	public String getDescription() {
		String description = event.getLabel();
		// The user's label is used when present and non-empty, else the built-in text.
		if (description != null && !description.isEmpty()) return description;
		return String.format("%s", context.getString(R.string.full_moon_alert));
	}

	@Override
	public void updateAlert ()  {
		event.setType(3L);
		event.setCategory(1L);
		long currentTime = System.currentTimeMillis()/1000;
		long lastTime = event.getEpoch();
		// Only after the stored epoch has passed is a new one searched for; the replaced epoch is
		// kept as the last event epoch, and a null result leaves both untouched.
		if (currentTime  >= lastTime) {
			Long nextEvent = findNextActiveTime();
			if ( nextEvent != null) {
				event.setLastEventEpoch(event.getEpoch());
				event.setEpoch(nextEvent);
			}
		}
	}

	public long nextFullMoon(long currentTime, long since) {
		long periods[];
		long nextTime;
		periods = SunCalc.moonPhaseTimes(currentTime, 8);
		long before = event.getBefore();
		// Example: currentTime 2,000,000, lead 0, entry 2 at 1,950,000 is within a day (≥
		// 1,913,600) and not before since, so it is returned; otherwise entry 6 minus the lead is
		// returned unchecked.
		nextTime = periods[2] - before;
		if (nextTime >= since && nextTime >= currentTime - 60*60*24) return nextTime;
		nextTime = periods[6] - before;
		return nextTime;
	}
}

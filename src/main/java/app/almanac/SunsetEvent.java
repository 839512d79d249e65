/*
 * Schedules a repeating alert at sunset as given by entry 1 of SunCalc.riseAndSetTimes for the
 * inherited latitude and longitude, moved earlier by the lead time. findNextActiveTime calls
 * listEvents, which calls nextSunset for each day step and marks results active from the decoded
 * repeat settings; updateAlert stores the first active one. Each step feeds its result back as
 * currentTime and as since plus a day, so times only move forward. The stored epoch, last event
 * epoch and lead time all live in the inherited event settings.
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
import java.util.Calendar;

public class SunsetEvent extends MoonEventBase
{
	public SunsetEvent(Context context, MoonEvent settings) {
		super(context, settings);
	}

	/**
	 * Null when none of up to 100 listed steps is active; otherwise the earliest active time.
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
		long since = Math.min(event.getLastEventEpoch(),  currentTime);
		long nextEvent;
		event.decodeRepeat(ri);

		boolean active;
		// Weekday mode never decrements counter, so the loop stops on ttl or count only; counted
		// mode marks steps active while the counter lasts.
		int counter = ri.counted ? (int)ri.count : 2;
		int matches = 0;
		do  {
			active = false;
			ttl --;
			nextEvent = nextSunset(currentTime, since);
			// Feeding the result back as currentTime keeps the next search strictly after it.
			currentTime = nextEvent;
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
			// since set one day ahead means the next walk begins at max(currentTime, since) − 1
			// day, i.e. at this result.
			since = nextEvent  + 60*60*24;
			res.add (new MoonEvent.EventTime(nextEvent, active));
		} while (ttl > 0 && counter > 0 && matches < count);
		Log.d("quaveRenCodeSER", "getRepeatList ttl:" + ttl + " counter:" + counter + " active:" + matches + " repeat:" + ri);
		for (MoonEvent.EventTime event:res) Log.d("quaveRenCodeSER", "EventTime " + event) ;
		return res;
	}

	@Override
	public String getTitle() {
		return String.format("%s", context.getString(R.string.sun));
	}

	@Override
	public Bitmap getIcon() {
		Bitmap rawIcon = null;
		try {
			BitmapFactory.Options btmOptions = new BitmapFactory.Options();
			btmOptions.inSampleSize = 1;
			// Full-size decode; an exception is logged and the icon comes back null.
			rawIcon = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.sunIcons[1], btmOptions);
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeSER","148");
		}
		return rawIcon;
	}

	@Override
	public String getDescription() {
		String description = event.getLabel();
		// The stored label wins when it is non-empty.
		if (description != null && !description.isEmpty()) return description;
		return String.format("%s", context.getString(R.string.sunset));
	}

	@Override
	public void updateAlert ()  {
		event.setType(2L);
		event.setCategory(2L);
		long currentTime = System.currentTimeMillis()/1000;
		long lastTime = event.getEpoch();
		Long firstEvent = findNextActiveTime();
		// The search runs on every call; the epoch moves when it has passed or when the found time
		// is not earlier than it, and the old epoch is kept as the last event epoch.
		if ( firstEvent != null && (currentTime  >= lastTime || firstEvent >= lastTime) ) {
			event.setLastEventEpoch(event.getEpoch());
			event.setEpoch(firstEvent);
		}
	}

	public long nextSunset(long currentTime, long since) {
		long before = event.getBefore();
		// One day subtracted so the loop's first pass lands on the local day of max(currentTime,
		// since) plus the lead time.
		long nextTime = Math.max(currentTime, since) - 60*60*24;
		long sunTimes[];
		// each step starts one day after the previous result, until the sunset lies after currentTime
		do {
			long dayTime = nextTime + before + 60*60*24;
			java.util.Calendar calendarToday = java.util.Calendar.getInstance();
			calendarToday.setTime(new java.util.Date(dayTime * 1000));
			// Every pass queries local noon of its day shifted forward one day, independent of
			// dayTime's own hour.
			calendarToday.set(Calendar.HOUR_OF_DAY, 12);
			calendarToday.set(Calendar.MINUTE, 0);
			calendarToday.set(Calendar.SECOND, 0);
			sunTimes = SunCalc.riseAndSetTimes(calendarToday.getTimeInMillis() / 1000 + 60 * 60 * 24, latitude, longitude);
			// Entry 1 of the answer, moved back one day, then lessened by the lead time, is the
			// candidate compared with currentTime.
			nextTime = sunTimes[1] - 60 * 60 * 24;
			nextTime -= before;
			Log.e("quaveRenCodeSER", "+");
		} while (nextTime <= currentTime);
		return nextTime;
	}
}

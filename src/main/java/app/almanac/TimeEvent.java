package app.almanac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;

import com.quaveren.moonphasecalendar.R;

import app.almanac.MoonEvent.EventTime;
import app.almanac.MoonEvent.RepeatInfo;

import ads.BitmapLoader;
import ads.AppUtils;

import alarm.ui.AlarmSetupFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

import org.json.JSONObject;

public class TimeEvent extends MoonEventBase {

	private static final String TAG = "sampleAppCodeGE";

	private int hour;
	private int minute;
	private int second;
	private long time;

	public TimeEvent(Context context, MoonEvent event ) {
		super(context, event);

		// When nothing is stored, loadTime returns now without touching the fields, so splitTime
		// runs again here. It also sets the event epoch to that time.
		time = loadTime();
		splitTime();

		// atConfiguredTime needs hour, minute and second set first. The result is today at the
		// configured clock time and may already be past.
		time = atConfiguredTime(System.currentTimeMillis() / 1000L);
	}

	//----------------------------------------------
	//
	// Private methods
	//
	//----------------------------------------------

	private Long findNextActive() {

		ArrayList<EventTime> events = listEvents(100, 1);
		for (int ne = 0; ne < events.size(); ne ++)
		{
			EventTime event = events.get(ne);
			if (event.isActiveFlag)
				return event.time;
		}

		return null;
	}

	/**
	 * Keeps the calendar day of epoch in the default time zone and replaces its time of day. With
	 * 07:30:00 set, 15:40 on a day gives 07:30:00 on that same day, earlier than the input.
	 */
	private long atConfiguredTime(long epoch) {
		// Get calendar set to a time
		Calendar dayStamp = Calendar.getInstance();
		dayStamp.setTime(new Date(epoch * 1000L));

		// Set time to event
		dayStamp.set(Calendar.HOUR_OF_DAY, hour);
		dayStamp.set(Calendar.MINUTE, minute);
		dayStamp.set(Calendar.SECOND, second);
		dayStamp.set(Calendar.MILLISECOND, 0);

		return dayStamp.getTimeInMillis() / 1000L;
	}

	/**
	 * Besides reading the clock time, this writes time into the event epoch.
	 */
	private void splitTime() {
		try
		{
			// Get calendar set to a time
			Calendar dayStamp = Calendar.getInstance();
			dayStamp.setTime(new Date(time * 1000L));

			// Read the time of day of the event
			hour = dayStamp.get(Calendar.HOUR_OF_DAY);
			minute = dayStamp.get(Calendar.MINUTE);
			second =  dayStamp.get(Calendar.SECOND);

			event.setEpoch(time);

		} catch (Exception e) {
			AppUtils.logError(e, TAG, "50");
		}
	}

	//----------------------------------------------
	//
	// Public methods
	//
	//----------------------------------------------

	@Override
	public ArrayList<EventTime> listEvents(int ttl, int maxActive) {

		RepeatInfo repeat = new RepeatInfo();
		ArrayList<EventTime> repeats = new ArrayList<>();

		//----------------------------------------

		// Search from now, counting from the last event if it lies earlier
		long now = System.currentTimeMillis() / 1000L;
		long newmoon = now;
		long endDate = Math.min(event.getLastEventEpoch(),now);

		//----------------------------------------

		// Read the repeat settings of the event
		event.decodeRepeat(repeat);

		int counter = 2; // Default when no repeat count is set
		if (repeat.counted)
			counter = (int) repeat.count;

		int active = 0;

		// Calculate alarms ahead in time
		do {

			ttl--;

			//----------------------------------------

			newmoon = findNextTime(newmoon, endDate);
			boolean isActive = true;

			if (repeat.counted == false)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(newmoon * 1000L));

				if ( (repeat.monday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) ||
						(repeat.tuesday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) ||
						(repeat.wednesday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) ||
						(repeat.thursday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) ||
						(repeat.friday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) ||
						(repeat.saturday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ||
						(repeat.sunday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) )
				{
					active++;
				} else
					isActive = false;
			}
			else
			{
				if (counter >= 0)
				{
					active++;
					counter --;
				} else
					isActive = false;
			}

			repeats.add(new EventTime(newmoon, isActive));

			// Uncounted repeats keep counter at 2, so only ttl or maxActive end the loop. A count
			// of n of 1 or more yields n active events.
			if (ttl <= 0 || counter <= 0 || active >= maxActive)
				break; // Infinite loop "protection"

			// With 07:30 found, the next search starts at 07:29 on the next calendar day, so the
			// snap in findNextTime lands on that day's 07:30, just past the start, also when a
			// daylight-saving change makes that day 23 or 25 hours long.
			Calendar nextDay = Calendar.getInstance();
			nextDay.setTime(new Date(newmoon * 1000L));
			nextDay.add(Calendar.DAY_OF_MONTH, 1);
			endDate = nextDay.getTimeInMillis() / 1000L - 60L;
			newmoon = endDate;
		}
		while (true);

		//----------------------------------------

		Log.d(TAG, "getRepeatList"
				+ " ttl:" + ttl
				+ " counter:" + counter
				+ " active:" + active
				+ " repeat:" + repeat);
		for (EventTime event : repeats)
			Log.d(TAG, "EventTime " + event);

		return repeats;
	}

	@Override
	public String getTitle() {

		String result;

		String label = event.getLabel();
		if (label == null || label.isEmpty())
			result = String.format("%s", context.getString(R.string.time));
		else
			result = label;

		return result;
	}

	@Override
	public Bitmap getIcon() {
		Bitmap icon = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			icon = BitmapLoader.decodeResource(context.getResources(),AlarmSetupFragment.alarmIcons[0], options);
		} catch (Exception e) {
			AppUtils.logError(e, TAG, "148");
		}

		return icon;
	}

	@Override
	public String getDescription() {
		String description = "";
		// The clock time loaded by the constructor. loadTime would also reset the event epoch to
		// the stored day, which getTag then shows.
		long time = this.time;
		description = DateUtils.formatDateRange(context,
				new Formatter(),
				time * 1000L,
				time * 1000L,
				DateUtils.FORMAT_SHOW_TIME, null).toString();
		return description;
	}

	@Override
	public void updateAlert() {
		event.setType(1L);
		event.setCategory(3L);

		Long now = System.currentTimeMillis() / 1000L;
		Long first = findNextActive(); // Returns a new timestamp or null
		// Nothing changes when the stored epoch is still ahead and the time found is earlier than
		// it. Otherwise a found time becomes the epoch, the old one becomes lastEventEpoch, and
		// the clock time is saved.
		if (first != null && now < event.getEpoch() && first < event.getEpoch())	// The current time is still ahead, keep it
			return;

		if (first != null) { // We found a new time
			event.setLastEventEpoch(event.getEpoch());
			event.setEpoch(first);
			saveTime(first);
		}
	}

	/**
	 * Returns the first configured clock time strictly after startTime; afterTime can only move
	 * the first day tried later. With 07:30 set and startTime at 10:00 Monday, 10:00 Sunday plus a
	 * day snaps to 07:30 Monday, which is not past startTime, so the next pass gives 07:30
	 * Tuesday.
	 */
	public long findNextTime(long startTime, long afterTime)
	{
		long findTime = 0;

		findTime = Math.max(startTime, afterTime) - 86400L;
		do {
			findTime = findTime + 86400L;
			findTime = atConfiguredTime(findTime);
			Log.e(TAG, "+ " + new Date(findTime * 1000L));
		}
		while (findTime <= startTime);

		return findTime;
	}

	public long loadTime() {

		try
		{
			JSONObject json = event.getExtras();
			// Without a stored time, now is returned and the fields and epoch are left alone.
			if (json == null || json.isNull("time"))
				return System.currentTimeMillis() / 1000L;

			time = json.getLong("time");
			splitTime();

			return time;

		} catch (Exception e) {
			AppUtils.logError(e, TAG, "46");
		}

		return System.currentTimeMillis() / 1000L;
	}

	public void saveTime(long time) {
		try {

			this.time = time;
			splitTime();

			JSONObject json = event.getExtras();
			// What is stored is today at the clock time just split from time, not time itself.
			// Null extras end in the catch after the fields and the epoch have already changed.
			json.put("time", atConfiguredTime(System.currentTimeMillis() / 1000L));
			event.setExtras(json);

		} catch (Exception e) {
			AppUtils.logError(e, TAG, "45");
		}
	}

}

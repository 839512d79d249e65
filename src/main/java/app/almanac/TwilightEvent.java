/*
 * Schedules an alarm for each day at the moment after the day's second riseAndSetTimes value when
 * index 1 of celestialPosition first drops below -18, moved earlier by the event's before offset.
 * updateAlert asks findNextActive for the first active time, which comes from listEvents;
 * listEvents calls findNextTwilight once per day and marks each result by the repeat settings.
 * findNextTwilight walks forward in one-minute steps through the -6, -12 and -18 thresholds,
 * bounded by a per-day limit.
 */
package app.almanac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quaveren.moonphasecalendar.R;

import app.almanac.MoonEvent.EventTime;
import app.almanac.MoonEvent.RepeatInfo;
import app.data.SunCalc;

import ads.BitmapLoader;
import ads.AppUtils;

import alarm.ui.AlarmSetupFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TwilightEvent extends MoonEventBase {

	private static final String TAG = "sampleAppCodeSEND";

	public TwilightEvent(Context context, MoonEvent event ) {
		super(context, event);
	}

	//----------------------------------------------
	//
	// Private methods
	//
	//----------------------------------------------

	private Long findNextActive() {

		// Scans up to 100 candidates for the first active one; null when none qualifies.
		ArrayList<EventTime> events = listEvents(100, 1);
		for (int ne = 0; ne < events.size(); ne ++)
		{
			EventTime event = events.get(ne);
			if (event.isActiveFlag)
				return event.time;
		}

		return null;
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
		long twilight = now;
		// Never later than now, so the first search in findNextTwilight always starts from now.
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

			twilight = findNextTwilight(twilight, endDate);
			boolean isActive = true;

			if (repeat.counted == false)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(twilight * 1000L));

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
					counter--;
				} else
					isActive = false;
			}

			// Set before the break so the next call gets twilight plus one day: findNextTwilight
			// subtracts a day and adds it back, landing on noon of the following date.
			endDate = twilight + 86400; // 1 day
			repeats.add(new EventTime(twilight, isActive));

			// Weekday mode never changes counter from 2, so there only ttl or maxActive end the
			// loop.
			if (ttl <= 0 || counter <= 0 || active >= maxActive)
				break; // Infinite loop "protection"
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
		return String.format("%s", context.getString(R.string.sun));
	}

	@Override
	public Bitmap getIcon() {
		Bitmap icon = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			icon = BitmapLoader.decodeResource(context.getResources(),
					AlarmSetupFragment.sunIcons[8], options);
		} catch (Exception e) {
			AppUtils.logError(e, TAG, "148");
		}

		return icon;
	}

	@Override
	public String getDescription() {
		String result;
		String description = event.getLabel();
		if (description == null || description.isEmpty())
			result = String.format("%s: %s",
					context.getString(R.string.twilight),
					context.getString(R.string.astronomical));
		else
			result = description;

		return result;
	}

	@Override
	public void updateAlert() {
		event.setType(9L);
		event.setCategory(2L);

		Long now = System.currentTimeMillis() / 1000L;
		Long first = findNextActive(); // Returns a new timestamp or null
		// The epoch is kept when it is still ahead and the found time is earlier; otherwise a
		// found time replaces it and the old epoch becomes the last event.
		if (first != null && now < event.getEpoch() && first < event.getEpoch())	// The current time is still ahead, keep it
			return;

		if (first != null) { // We found a new time
			event.setLastEventEpoch(event.getEpoch());
			event.setEpoch(first);
		}
	}

	public long findNextTwilight(long startTime, long afterTime)
	{
		long before = event.getBefore();
		long findTime = 0;

		findTime = Math.max(startTime, afterTime) - 86400;
		// searchedDay remembers the noon last searched, so after a day yields 0 the next pass
		// still moves one day on instead of restarting from epoch 0.
		long searchedDay = findTime;

		do
		{
			// the day after the previous result, or after the day last searched when it had none
			findTime = Math.max(findTime, searchedDay) + 86400;

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(findTime * 1000));
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// Snapping to local noon gives each pass one fixed point per calendar date, whatever
			// the hour of the start time.
			findTime = calendar.getTimeInMillis() / 1000;
			searchedDay = findTime;
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			// Times are taken for the next noon and moved back one day, giving this day's two
			// times from riseAndSetTimes.
			long dayTimes[] = SunCalc.riseAndSetTimes(findTime + 86400, latitude, longitude);

			// Shifted back one day because the times were taken for the next noon.
			findTime = dayTimes[0] - 86400;
			long twilightDuration = Math.abs((dayTimes[1] - 86400) - findTime); // Compare next day
			// Upper bound of the search, stop when the sun does not go deep enough
			long limit = findTime + (twilightDuration / 2) + 43200;
			findTime = dayTimes[1] - 86400;

			// Civil Twilight Calculations
			double sunPos[] = SunCalc.celestialPosition(findTime, longitude, latitude);
			// Each loop samples before it steps, so it stops one 60-second step past the first
			// sample below the threshold; passing the limit sets findTime to 0 and leaves the
			// loop.
			while (sunPos[1] >= -6.0)
			{
				sunPos = SunCalc.celestialPosition(findTime, longitude, latitude);
				if (findTime > limit)
				{
					findTime = 0;
					break;
				}
				findTime = findTime + 60;
			}

			// Nautical Twilight Calculations
			sunPos = SunCalc.celestialPosition(findTime, longitude, latitude);
			while (sunPos[1] >= -12)
			{
				sunPos = SunCalc.celestialPosition(findTime,longitude ,latitude);
				if (findTime > limit)
				{
					findTime = 0;
					break;
				}
				findTime = findTime + 60;
			}

			// Astronomical Twilight Calculations
			sunPos = SunCalc.celestialPosition( findTime,longitude ,latitude);
			while ( sunPos[1] >= -18)
			{
				sunPos = SunCalc.celestialPosition(findTime,longitude ,latitude);
				if (findTime > limit)
				{
					findTime = 0;
					break;
				}
				findTime = findTime + 60;
			}

			Log.e(TAG, "+");
		}
		while (findTime - before <= startTime);

		// The outer loop repeats until the shifted result lies strictly after startTime, so the
		// alarm comes before-seconds ahead of the found time.
		return findTime - before;
	}
}

/*
 * Builds a list of upcoming new-moon alarm times for a stored event and keeps the event's epoch on
 * the next active one. updateAlert calls findNextActive, which calls listEvents, which calls
 * findNextNewMoon once per candidate and starts each later search a day past the previous find.
 * Each candidate is marked active either by the weekday flags or by a remaining repeat count, both
 * read from the event. Title, icon and description give what is shown for the alarm.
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

public class NewMoonEvent extends MoonEventBase {

	private static final String TAG = "sampleAppCodeMEN";

	public NewMoonEvent(Context context, MoonEvent event ) {
		super(context, event);
	}

	/**
	 * Asks listEvents for up to 100 candidates, which stops after the first active one, and
	 * returns that time; null when no candidate is active.
	 */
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

	@Override
	public ArrayList<EventTime> listEvents(int ttl, int maxActive) {

		RepeatInfo repeat = new RepeatInfo();
		ArrayList<EventTime> repeats = new ArrayList<>();

		//----------------------------------------

		// Search from now, counting from the last event if it lies earlier
		long now = System.currentTimeMillis() / 1000L;
		long newmoon = now;
		// Used as afterTime, a lower bound that findNextNewMoon applies to entries 0 and 4: a
		// candidate must lie after the last fired event, or after now if that is sooner.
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

			newmoon = findNextNewMoon(newmoon, endDate);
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

			// In weekday mode counter stays 2, so only ttl or maxActive end the loop; in counted
			// mode a count of 0 still gives one active entry, since 0 passes the >= 0 test and
			// then drops to -1.
			if (ttl <= 0 || counter <= 0 || active >= maxActive)
				break; // Infinite loop "protection"

			// Moving the start a day past this find makes entries 0 and 4 of the next search
			// eligible only when they lie more than a day after it.
			endDate = newmoon + 86400; // 24h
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
		return String.format("%s", context.getString(R.string.new_moon));
	}

	@Override
	public Bitmap getIcon() {
		Bitmap icon = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes the bitmap at a quarter of its width and height; a failed
			// decode is logged and null is returned.
			options.inSampleSize = 4;
			icon = BitmapLoader.decodeResource(context.getResources(),
					AlarmSetupFragment.moonIcons[0], options);
		} catch (Exception e) {
			AppUtils.logError(e, TAG, "207");
		}

		return icon;
	}

	@Override
	public String getDescription() {
		String result;

		String description = event.getLabel();
		if (description == null || description.isEmpty())
			result = String.format("%s", context.getString(R.string.new_moon_alert));
		else
			result = description;

		return result;
	}

	@Override
	public void updateAlert() {

		event.setType(1L);
		event.setCategory(1L);

		Long now = System.currentTimeMillis() / 1000L;
		// Only an epoch that has been reached is replaced; a future epoch is kept even if
		// listEvents would find an earlier time.
		if (now >= event.getEpoch())	// If the event is in the past...
		{
			Long first = findNextActive(); // Returns a new timestamp or null
			if (first != null) { // We found a new time
				event.setLastEventEpoch(event.getEpoch());
				event.setEpoch(first);
			}
		}
	}

	public long findNextNewMoon(long startTime, long afterTime)
	{
		long findTime = 0;
		// Candidates are entries 0, 4 and 8 of the nine times returned for startTime, each moved
		// earlier by the event's before offset.
		long[] moons = SunCalc.moonPhaseTimes(startTime, 9);

		long before = event.getBefore();
		long previousDay = startTime - 86400L;
		long distanceToPrevious1 = Math.abs(previousDay - moons[0]);
		long distanceToPrevious2 = Math.abs(previousDay - moons[4]);
		long distanceToPrevious3 = Math.abs(previousDay - moons[8]);
		// Takes entry 0 when, shifted, it lies after both the day before startTime and afterTime
		// and is nearer that day than entry 4; otherwise entry 4 if after afterTime and nearer
		// than entry 8; otherwise entry 8 with no check. Example: previousDay 1000, before 0,
		// entry 0 at 900 fails the first test, so the choice moves on to entry 4.
		if (moons[0] - before > previousDay &&
				moons[0] - before > afterTime &&
				distanceToPrevious1 < distanceToPrevious2)
			findTime = moons[0] - before;
		else
		if (moons[4] - before > afterTime &&
				distanceToPrevious2 < distanceToPrevious3)
			findTime = moons[4] - before;
		else
			findTime = moons[8] - before;

		return findTime;
	}
}

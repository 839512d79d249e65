/*
 * Schedules a repeating alert for when the moon's illumination fraction reaches a target kept in
 * the settings' extras, 0.5 if absent. Targets near 0, 0.5 or 1 are answered from fixed entries of
 * SunCalc.moonPhaseTimes; any other target is found by bracketing sign changes of moonIllumination
 * minus the target between phase times and refining each with false position. Found crossings wait
 * in pendingCrossings, which lives as long as the instance, so successive calls consume them in
 * time order and refill only when it is empty. updateAlert drives listEvents through
 * findNextActiveTime.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MoonIlluminationEvent extends MoonEventBase
{
	/**
	 * Crossing times in epoch seconds not yet handed out; it can hold 0 because
	 * crossingFromSamples returns 0L for a window without a sign change.
	 */
	Set pendingCrossings = new HashSet();
	/**
	 * Lead time for the crossing search only; the fixed-phase branches read getBefore() afresh on
	 * every call.
	 */
	private final long beforeAtStart;
	/**
	 * Target fraction that picks the branch in nextIlluminationEvent and that illuminationOffset
	 * subtracts.
	 */
	private double illumination;
	public MoonIlluminationEvent(Context context, MoonEvent settings) {
		super(context, settings);
		// Captured once at construction; later changes to getBefore() are not seen by beforeAtStart.
		this.beforeAtStart = event.getBefore();
		// Assigning the return value also covers a missing key, where readIllumination leaves the
		// field alone and returns 0.5.
		illumination = readIllumination();
	}

	/**
	 * Copies three consecutive entries from start; collectCrossings keeps start + 2 inside the
	 * array.
	 */
	private long[] sliceTimes(long[] values, int start) {
		long[] out = new long[3];
		System.arraycopy(values, start, out, 0, 3);
		return out;
	}

	/**
	 * Zero where the illumination equals the target; the sign tells which side of it a time lies
	 * on.
	 */
	private double illuminationOffset(long aTime) {
		return SunCalc.moonIllumination(aTime) - illumination;
	}

	/**
	 * Only entries 0 and 2 of the slice bound the search; when bisectCrossing finds no sign change
	 * the result is 0L, not null.
	 */
	private Long crossingFromSamples(long[] sample) {
		if (sample == null || sample.length < 1) {
			return null;
		}
		Long root = bisectCrossing(sample[0], sample[2]);
		if (root != null) {
			return root;
		}
		return 0L;
	}

	/**
	 * Windows share their end entries (0–2, 2–4, 4–6, …), each adding at most one crossing; equal
	 * times collapse in the set.
	 */
	private Set collectCrossings(long since) {
		Set<Long> res = new HashSet<>();
		long[] sample = SunCalc.moonPhaseTimes(since, 9);
		for (int i = 2; i < sample.length; i+=2) {
			Long value = crossingFromSamples(sliceTimes(sample, i-2));
			if (value != null) res.add(value);
		}
		return res;
	}

	/**
	 * First active time among up to 100 steps, or null when none is active.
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

	/**
	 * Returns null unless the offset changes sign strictly between the ends; a zero at either end
	 * also gives null. Each pass takes the false-position point, e.g. ends 0 and 100 with offsets
	 * −0.2 and 0.3 give (0·0.3 − 100·(−0.2)) / 0.5 = 40, truncates it to whole seconds and keeps
	 * the half whose ends still differ in sign, stopping after 200 passes or on an exact zero.
	 */
	private Long bisectCrossing(long startTime, long endTime) {
		if (illuminationOffset(startTime) * illuminationOffset(endTime) >= 0) {
			return null;
		}
		double root = startTime;
		for (int i = 0; i < 200; i++) {
			root = (startTime * illuminationOffset(endTime) - endTime * illuminationOffset(startTime))
					/ (illuminationOffset(endTime) - illuminationOffset(startTime));
			long midTime = (long) root;
			if (illuminationOffset(midTime) == 0) break;
			if (illuminationOffset(midTime) * illuminationOffset(startTime) < 0) {
				endTime = midTime;
			} else {
				startTime = midTime;
			}
		}
		return (long) root;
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
		int counter = ri.counted ? (int)ri.count : 2;
		int matches = 0;
		do  {
			active = false;
			ttl --;
			nextEvent = nextIlluminationEvent(currentTime, since);
			if (ri.counted) {
				if (counter >= 0) {
					active= true;
					matches++;
					counter--;
				}
			}
			else {
				Calendar calendar = Calendar.getInstance();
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
			currentTime = nextEvent + 60*60*24;
			since = currentTime;
			res.add (new MoonEvent.EventTime(nextEvent, active));
		} while (ttl > 0 && counter > 0 && matches < count);
		Log.d("quaveRenCodeMEI", "getRepeatList ttl:" + ttl + " counter:" + counter + " active:" + matches + " repeat:" + ri);
		for (MoonEvent.EventTime event:res) Log.d("quaveRenCodeMEI", "EventTime " + event) ;
		return res;
	}

	@Override
	public String getTitle() {
		return String.format("%s", context.getString(R.string.moon));
	}

	@Override
	public Bitmap getIcon() {
		Bitmap rawIcon = null;
		try {
			BitmapFactory.Options btmOptions = new BitmapFactory.Options();
			btmOptions.inSampleSize = 1;
			rawIcon = BitmapLoader.decodeResource(context.getResources(), AlarmSetupFragment.moonIcons[4], null);
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeMEI","207");
		}
		return rawIcon;
	}

	@Override
	public String getDescription() {
		String description = event.getLabel();
		if (description != null && !description.isEmpty()) return description;
		return String.format("%s", context.getString(R.string.illumination));
	}

	@Override
	public void updateAlert ()  {
		event.setType(5L);
		event.setCategory(1L);
		long currentTime = System.currentTimeMillis()/1000;
		long lastTime = event.getEpoch();
		if (currentTime  >= lastTime) {
			Long nextEvent = findNextActiveTime();
			if ( nextEvent != null) {
				event.setLastEventEpoch(event.getEpoch());
				event.setEpoch(nextEvent);
			}
		}
	}

	public double readIllumination() {
		// Defaults to 0.5 when extras are missing, lack the key or fail to parse; a parse error is
		// logged.
		double retIllumination = 0.5;
		try {
			JSONObject extras = event.getExtras();
			if (extras != null && !extras.isNull("illumination")) {
				retIllumination = extras.getDouble("illumination");
				illumination = retIllumination;
			}
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeMEI","46");
		}
		return retIllumination;
	}

	public long nextIlluminationEvent(long currentTime, long since) {
		long periods[];
		long nextTime;
		long before = event.getBefore();
		// Example: target 0.5 lies in 0.496–0.505 and uses entries 1, 3, 5 and then 7; target 0.3
		// matches no band and goes to the crossing search.
		if (illumination <= 0.005) {
            periods = SunCalc.moonPhaseTimes(currentTime, 8);
            nextTime = periods[0] - before;
            if ((nextTime >= since) && (nextTime >= currentTime - 60 * 60 * 24)) return nextTime;
            nextTime = periods[4] - before;
            if ((nextTime >= since) && (nextTime >= currentTime - 60 * 60 * 24)) return nextTime;
            // The last fallback entry is taken without the lead time because the shared return at
            // the end subtracts it, and it skips the since and one-day checks.
            nextTime = periods[8];
        } else if (illumination <= 0.505 && illumination >= 0.496) {
			periods = SunCalc.moonPhaseTimes(currentTime, 8);
			nextTime = periods[1] - before;
			if ((nextTime >= since) && (nextTime >= currentTime - 60*60*24)) return nextTime;
			nextTime = periods[3] - before;
			if ((nextTime >= since) && ( nextTime >= currentTime - 60*60*24)) return nextTime;
			nextTime = periods[5] - before;
			if ((nextTime >= since) && (nextTime >= currentTime - 60*60*24)) return nextTime;
			nextTime = periods[7];
		} else if (illumination>=0.996)  {
			periods = SunCalc.moonPhaseTimes(currentTime, 8);
            nextTime = periods[2] - before;
            if ((nextTime >= since) && (nextTime >= currentTime - 60 * 60 * 24)) return nextTime;
            nextTime = periods[6];
        } else {
			// Up to 30 tries: refill from since when empty, pop the earliest crossing and return
			// it less beforeAtStart only if that lies after since, else drop it. After 30 misses
			// the result is 0.
			int counter = 0;
			do {
				if (pendingCrossings.size() <= 0) {
					pendingCrossings.addAll(collectCrossings(since));
				}
				List<Long> values = new ArrayList<>(pendingCrossings);
				Collections.sort(values);
				if (values.size() > 0) {
					long value = values.get(0);
					pendingCrossings.remove(value);
					if ((value - beforeAtStart) > since) {
						return value - beforeAtStart;
					}
				}
				++counter;
				Log.e("quaveRenCodeMEI", "+");
			} while (counter < 30);
            return 0;
		}
		return nextTime - before;
	}

	/**
	 * Replaces the whole extras object with one holding only this key and updates the in-memory
	 * target, so the next offset calculation uses the new value.
	 */
	public void saveIllumination(double value) {
		try {
			illumination = value;
			JSONObject extras = new JSONObject();
			extras.put("illumination", value);
			event.setExtras(extras);
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeMEI","45");
		}
	}
}

/*
 * Keeps one static, shared list of MoonEvent alarms plus three lookup maps derived from it, and
 * moves the list to and from a JSON string held by AppSettings. Each mutator changes the list at
 * once, then calls rebuildIndex, which refills the maps inside AppUtils.runOnContext and reports
 * success from the second runnable. loadFromPrefs parses stored data only while the list is empty,
 * so it fills memory once and later calls answer true straight away; saveToPrefs writes the list
 * back. rescheduleAll loads first, then leaves at most one alarm clock scheduled, the earliest
 * upcoming active event, asking a provider to roll each past event forward.
 */
package app.almanac;

import android.content.Context;
import android.util.Log;

import com.quaveren.moonphasecalendar.BootReceiver;

import app.data.AppSettings;

import ads.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EventStore
{
    private static final String TAG = "demoAppCodeMD";

    /**
     * getEvents and loadEvents hand out this same object rather than a copy, so callers see later
     * changes and can change the list themselves.
     */
    private static final ArrayList<MoonEvent> events = new ArrayList<>();

    public interface Callback { void onResult(boolean success); }
    public interface ListCallback { void onResult(ArrayList<MoonEvent> events); }

    /**
     * There is no duplicate check, so adding an event already present leaves two entries, and both
     * land in the type and group buckets. If the add throws, the error is logged and cb is not
     * called.
     */
    public static void addEvent(Context ctx, MoonEvent e, Callback cb)
    {
        try{
            events.add(e);
            rebuildIndex(ctx, cb);
        } catch (Exception ex){
            AppUtils.logError(ex, TAG, "289");
        }
    }

    public static void removeEvent(Context ctx, MoonEvent e, Callback cb)
    {
        try{
            BootReceiver.cancelAlarmClock(ctx, e);
            BootReceiver.cancelAlarmClockSnooze(ctx, e);
            // With one event or none left, the list is emptied whatever e is, and the following
            // remove then finds nothing.
            if(events.size() <= 1) {
                events.clear();
            }
            events.remove(e);
            rebuildIndex(ctx, cb);
        } catch (Exception ex){
            AppUtils.logError(ex, TAG, "297");
        }
    }

    /**
     * Removes the first element equal to e under MoonEvent.equals and appends e, so the updated
     * event moves to the end of the list. When no equal element exists, this behaves like
     * addEvent.
     */
    public static void updateEvent(Context ctx, MoonEvent e, Callback cb)
    {
        try{
            events.remove(e);
            events.add(e);
            rebuildIndex(ctx, cb);
        } catch (Exception ex){
            AppUtils.logError(ex, TAG, "307");
        }
    }

    /** Rebuilds the three lookup maps from the event list */
    public static void rebuildIndex(Context ctx, Callback cb)
    {
        // A one-element array lets both lambdas share the flag, since captured locals must be
        // effectively final. The work runnable sets it and the second runnable passes it to cb.
        final boolean[] success = { true };
        AppUtils.runOnContext(ctx,
                () -> {
                    try {
                        // Maps are rebuilt from scratch. eventsByType is keyed by getType(),
                        // eventsByGroup by getCategory(), and a later event with the same id
                        // replaces an earlier one in eventsById.
                        eventsByGroup.clear();
                        eventsByType.clear();
                        eventsById.clear();
                        // Events are appended to their buckets in list order, so each type or
                        // group bucket keeps the list's order.
                        for (MoonEvent e : events) {
                            long groupType = e.getCategory();
                            ArrayList<MoonEvent> groupEvents = eventsByGroup.get(groupType);
                            if (groupEvents == null) {
                                groupEvents = new ArrayList<>();
                            }
                            groupEvents.add(e);
                            eventsByGroup.put(groupType, groupEvents);

                            long evtType = e.getType();
                            ArrayList<MoonEvent> typeEvents = eventsByType.get(evtType);
                            if (typeEvents == null) {
                                typeEvents = new ArrayList<>();
                            }
                            typeEvents.add(e);
                            eventsByType.put(evtType, typeEvents);

                            eventsById.put(e.getId(), e);
                        }
                        success[0] = true;
                    } catch(Exception ex){
                        success[0] = false;
                        AppUtils.logError(ex, TAG, "167");
                    }
                },
                () -> {
                    if (cb != null) cb.onResult(success[0]);
                });
    }

    /** Returns the list of all events */
    public static ArrayList<MoonEvent> getEvents()
    {
        return events;
    }

    /**
     * On a failed load the list is emptied before it reaches cb, so callers get an empty list
     * rather than a partly filled one. cb is called without a null check.
     */
    public static void loadEvents(Context ctx, ListCallback cb)
    {
        loadFromPrefs(ctx, success -> {
            if (!success) {
                events.clear();
            }
            cb.onResult(events);
        });
    }

    private static long lastId = 0;
    /**
     * lastId only grows: each call first raises it to the highest id in the list, then adds one.
     * With ids 3 and 7 and lastId 0 the result is 8; if event 8 is then removed, the next call
     * returns 9, because the static field still holds 8.
     */
    public static long nextId()
    {
        for (MoonEvent e : events) {
            long id = e.getId();
            if(id > lastId) {
                lastId = id;
            }
        }

        lastId++;
        return lastId;
    }

    public static void loadFromPrefs(Context ctx, Callback callback)
    {
        // Once the list holds anything, stored data is not read again, and the callback, when
        // given, gets true.
        if(events.size() > 0) {
            if(callback != null){
                AppUtils.runOnContext(ctx,
                        () -> {
                        },
                        () -> callback.onResult(true));
            }
            return;
        }
        final String json = AppSettings.getAlarmClockList(ctx);

        final boolean[] success = {true}; // capture actual result
        // Parsed events are collected in a HashSet, so entries equal under MoonEvent.equals
        // collapse into one, and the stored order does not carry over into the list.
        final HashSet<MoonEvent> localEvents  = new HashSet<>();

        AppUtils.runOnContext(ctx,
            () -> {
                JSONObject jsonObject;
                try {
                    // The empty string, which saveToPrefs writes for an empty list, counts as a
                    // successful load of nothing.
                    if(json.isEmpty()) {
                        success[0] = true;
                        return;
                    }

                    jsonObject = new JSONObject(json);
                    // A missing or null JSONArray key also leaves success true with nothing
                    // loaded; the maps are cleared only when the key is present.
                    if (!jsonObject.isNull("JSONArray")) {
                        localEvents.clear();
                        eventsByGroup.clear();
                        eventsByType.clear();
                        eventsById.clear();
                        JSONArray eventsArray = jsonObject.getJSONArray("JSONArray");
                        for (int i = 0; i < eventsArray.length(); ++i) {
                            // Entries are parsed one by one: an entry whose setJson throws is
                            // logged and skipped before it reaches the set, the rest still load,
                            // and success stays true.
                            try {
                                MoonEvent event = new MoonEvent();
                                JSONObject eventObject = eventsArray.getJSONObject(i);
                                event.setJson(eventObject);
                                localEvents.add(event);

                                // The maps are filled here straight from the parsed events, the
                                // same way rebuildIndex does it, because the list itself is filled
                                // only in the second runnable.
                                long groupType = event.getCategory();
                                ArrayList<MoonEvent> groupEvents = eventsByGroup.get(groupType);
                                if (groupEvents == null) {
                                    groupEvents = new ArrayList<>();
                                }
                                groupEvents.add(event);
                                eventsByGroup.put(groupType, groupEvents);

                                long evtType = event.getType();
                                ArrayList<MoonEvent> typeEvents = eventsByType.get(evtType);
                                if (typeEvents == null) {
                                    typeEvents = new ArrayList<>();
                                }
                                typeEvents.add(event);
                                eventsByType.put(evtType, typeEvents);

                                eventsById.put(event.getId(), event);
                            } catch (Exception ex) {
                                AppUtils.logError(ex, TAG, "118");
                            }
                        }
                        success[0] = true;
                    }
                } catch (Exception ex) {
                    success[0] = false;
                    AppUtils.logError(ex, TAG, "127");
                }
            },
            () -> {
                // The parsed set is copied in only if the list is still empty at this point, so a
                // list that became non-empty in the meantime is kept as it is.
                if(events.size() <= 0 && localEvents.size() > 0) {
                    events.addAll(localEvents);
                }
                callback.onResult(success[0]);
            });
    }

    public static void saveToPrefs(Context ctx, Callback callback)
    {
        final boolean[] success = {true}; // capture actual result
        final String[] json = new String[1];

        AppUtils.runOnContext(ctx,
            () -> {
                try {
                    // Sorting by MoonEvent's natural order reorders the shared list itself, so
                    // after a save getEvents returns the events in that order.
                    Collections.sort(events);

                    JSONArray jsonArray = new JSONArray();
                    for (MoonEvent event : events) {
                        // Events with an id of zero or less are left out of the stored JSON, so
                        // they are gone after a reload.
                        if(event.getId() > 0) {
                            jsonArray.put(event.getJson());
                        }
                    }
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("JSONArray", jsonArray);
                    } catch (Exception ex) {
                        AppUtils.logError(ex, TAG, "265");
                    }

                    json[0] = jsonObject.toString();
                } catch (Exception ex) {
                    success[0] = false;
                    AppUtils.logError(ex, TAG, "270");
                }
            },
            () -> {

                try {
                    // An empty list is stored as the empty string rather than as an object with an
                    // empty array; loadFromPrefs treats that string as nothing to load.
                    if(events.size() <= 0) {
                        json[0] = "";
                    }

                    // A list that failed to serialise leaves the stored one as it was.
                    if (success[0]) AppSettings.setAlarmClockList(ctx, json[0]);

                    Log.d(TAG, "setAlarmClockList: " + json[0]);

                    callback.onResult(success[0]);
                } catch (Exception ex) {
                    AppUtils.logError(ex, TAG, "279");
                }

            });
    }


    /**
     * Schedules only the earliest upcoming trigger (the epoch, which the providers set to the
     * event minus before) and cancels every other alarm.
     */
    public static void rescheduleAll(Context ctx, Callback callback) {
        // nowSec is taken once, before loading, and every past-or-upcoming test below uses it.
        long nowSec = System.currentTimeMillis() / 1000L;

        loadFromPrefs(ctx, loaded -> {
            final boolean[] success = {true};
            AppUtils.runOnContext(ctx, () -> {
                try {
                    // only the earliest upcoming active event stays scheduled
                    MoonEvent nextEvent = null;
                    for (MoonEvent event : events) {

                        if(event.isActive()) {
                            long nextTrigger = event.getEpoch();
                            // A past epoch gets one chance: the provider from
                            // MoonEvent.createEvent recomputes it through updateAlert, and the
                            // loop then uses the provider's settings for this event. If no
                            // provider exists, or the epoch is still in the past, the event's
                            // alarm is cancelled and the event is skipped.
                            if (nextTrigger < nowSec) {
                                // repeating events move on to their next occurrence
                                EventProvider provider = MoonEvent.createEvent(ctx, event);
                                if(null != provider) {
                                    provider.updateAlert();
                                    event = provider.getSettings();
                                    nextTrigger = event.getEpoch();
                                }
                                if (nextTrigger < nowSec) {
                                    Log.e(TAG, "[FAIL] Event from past! " + event);
                                    BootReceiver.cancelAlarmClock(ctx, event);
                                    continue;
                                }
                            }

                            // nextEvent holds the earliest epoch so far. A strictly earlier
                            // candidate cancels the previous holder and takes its place; an equal
                            // or later candidate is cancelled instead. With upcoming epochs 100,
                            // 50 and 80, 100 is taken first, then cancelled for 50, and 80 is
                            // cancelled, so 50 stays.
                            if (nextEvent != null) {
                                if (nextEvent.getEpoch() <= nextTrigger) {
                                    BootReceiver.cancelAlarmClock(ctx, event);
                                    continue;
                                }
                                BootReceiver.cancelAlarmClock(ctx, nextEvent);
                            }
                            nextEvent = event;
                        }else {
                            // Inactive events always have their alarm cancelled.
                            BootReceiver.cancelAlarmClock(ctx, event);
                        }
                    }

                    // When a winner exists, only it is scheduled. The cancels below, made with
                    // blank events, run only when no active event lies ahead.
                    if (nextEvent != null) {
                        BootReceiver.scheduleNextAlarmClock(ctx, nextEvent);
                        return;
                    }
                    BootReceiver.cancelAlarmClock(ctx, new MoonEvent());
                    BootReceiver.cancelAlarmClockSnooze(ctx, new MoonEvent());
                } catch (Exception ex) {
                    // Failures here are printed rather than passed to AppUtils.logError, and reach
                    // the callback as false.
                    ex.printStackTrace();
                    success[0] = false;
                }
            }, () -> {
                if (callback != null) {
                    callback.onResult(success[0]);
                }
            });
        });
    }

    /**
     * These maps are public, so other code reads them directly. Within this class only
     * rebuildIndex and loadFromPrefs refill them, and they hold the events as of the last refill,
     * not a live view of the list.
     */
    public static final HashMap<Long, ArrayList<MoonEvent>> eventsByType = new HashMap<>();
    public static final HashMap<Long, ArrayList<MoonEvent>> eventsByGroup = new HashMap<>();
    public static final HashMap<Long, MoonEvent> eventsById = new HashMap<>();

}

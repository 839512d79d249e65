/*
 * Holds one scheduled sun, moon or time alert as plain fields and converts it to and from a flat
 * JSON object. setJson parses an object into the fields, and getJson rebuilds the object from
 * them; both conversions are synchronized on the instance. The repeat rule is packed into one long
 * by encodeRepeat and unpacked into a RepeatInfo by decodeRepeat. Snooze state is kept inside the
 * extras object. createEvent maps the category and type numbers to the provider class that
 * computes times and display text for the event.
 */
package app.almanac;

import android.content.Context;
import android.util.Log;

import java.util.Objects;

import ads.AppUtils;

import org.json.JSONObject;

/**
 * Entity representing a moon event
 */
public class MoonEvent implements Comparable {
    /**
     * Times here are Unix seconds: MoonEventBase.getTag multiplies epoch by 1000 to get
     * milliseconds.
     */
    private long epoch = 0;
    /**
     * Holds the previous value of epoch. NoonEvent and TwilightEvent2 save the replaced epoch here
     * in updateAlert. Their listEvents seeds its search with the smaller of this value and now.
     */
    private long lastEventEpoch = 0;
    /**
     * Seconds the alert fires ahead of the event. computeNextTime subtracts it from the computed
     * event time, and getSummary turns it into a label through secondsToIndex.
     */
    private long before = 0;
    private long category = 0;
    private long type = 0;
    private long id = 0;
    private long repeat = 0;
    /**
     * active, remove and haptic are stored as 0/1 longs so they serialize as JSON numbers. The
     * boolean getters test for a value above zero.
     */
    private long active = 0;
    private long remove = 0;
    private long haptic = 0;
    /**
     * The snooze values are copied to and from JSON. snoozeDelay has no setter, so only readJson
     * changes it from its default of 5*60 = 300.
     */
    private long snoozeCounter = 1;
    private long snoozeDelay = 5*60;
    /**
     * These start non-null so that writeJson can call isEmpty on them. Empty strings are left out
     * of the JSON, and readJson skips absent or null keys, so a fresh object reads an empty value
     * back as empty.
     */
    private String params = "";
    private String label = "";
    private String path = "";
    /**
     * Free-form per-event data, saved under the key "JSONObject". setSnoozeActive and
     * isSnoozeActive keep the snoozeActive flag here.
     */
    private JSONObject extras = new JSONObject();
    /**
     * Holds the last object built by writeJson or passed to setJson. It is not kept in step with
     * the fields between those calls.
     */
    private JSONObject json = new JSONObject();

    // 1 NEW MOON
    // 2 FIRST QUATER
    // 3 FULL MOON
    // 4 LAST QUATER
    // 5 ILLUMINATION
    // 6 MOONRISE
    // 7 MOONSET
    // 8 MER PASS
    // 9 PERIGEE
    // 10 APOGEE

    // 1 SUNRISE
    // 2 SUNSET
    // 3 NOON
    // 4 CIVIL
    // 5 NAUTICAL
    // 6 ASTRONOMICAL
    // 7 CIVIL
    // 8 NAUTICAL
    // 9 ASTRONOMICAL
    // 10 GOLDEN
    // 11 GOLDEN
    // 12 BLUE
    // 13 BLUE

    // 1 TIME

    public static long encodeRepeat(RepeatInfo info) {

        // Packs a RepeatInfo into one long. A counted repeat gives the positive count, at least 1.
        // A weekday repeat gives a negative number: its units digit is the pattern code (1 every
        // day, 2 Monday to Friday, 3 weekend, 4 any other set), and its tens to ten-millions
        // digits are 1 for Monday through Sunday. Example: Monday to Friday gives -(2 + 10 + 100 +
        // 1000 + 10000 + 100000) = -111112. No days at all gives -4.
        long counter;
        long monday = 0;
        long tuesday = 0;
        long wednesday = 0;
        long thursday = 0;
        long friday = 0;
        long saturday = 0;
        long sunday = 0;

        // A count of 0 or below is stored as 1, because decodeRepeat reads every value of zero and
        // above as counted mode.
        if (info.counted) {
            return Math.max(info.count, 1);
        } else if (info.monday && info.tuesday && info.wednesday && info.thursday && info.friday && info.saturday && info.sunday) {
            counter = 1; //every day
        } else if (info.monday && info.tuesday && info.wednesday && info.thursday && info.friday && !info.saturday && !info.sunday) {
            counter = 2; //working days
        } else if (!info.monday && !info.tuesday && !info.wednesday && !info.thursday && !info.friday && info.saturday && info.sunday) {
            counter = 3; //weekend
        } else {
            counter = 4; //custom pattern
        }

        if (info.monday) {
            monday = 10;
        }
        if (info.tuesday) {
            tuesday = 100;
        }
        if (info.wednesday) {
            wednesday = 1000;
        }
        if (info.thursday) {
            thursday = 10000;
        }
        if (info.friday) {
            friday = 100000;
        }
        if (info.saturday) {
            saturday = 1000000;
        }
        if (info.sunday) {
            sunday = 10000000;
        }

        return (counter + monday + tuesday + wednesday + thursday + friday + saturday + sunday) * -1;
    }

    /**
     * Copies this.json into the fields. The required keys are read with getLong, which throws on a
     * missing or non-numeric key. The outer catch then logs the error, so setters that already ran
     * keep their new values and every later field keeps its old one. A null json is replaced by an
     * empty object, so the first read fails and no field changes.
     */
    private synchronized void readJson() {
        try {
            JSONObject json = this.json;
            if (json == null) {
                json = new JSONObject();
            }
            setEpoch(json.getLong("epoch"));
            setLastEventEpoch(json.getLong("lastEventEpoch"));
            setBefore(json.getLong("before"));
            setCategory(json.getLong("category"));
            setType(json.getLong("type"));
            setId(json.getLong("id"));
            setRepeat(json.getLong("repeat"));
            this.active = json.getLong("active");
            // remove is optional because writeJson writes it only when it is above zero. When the
            // key is absent, the field keeps its current value.
            try {
                if (!json.isNull("remove")) {
                    this.remove = json.getLong("remove");
                }
            } catch (Exception e) {
                Log.d("demoCodeME", "do not remove");
            }
            this.haptic = json.getLong("haptic");
            this.snoozeCounter = json.getLong("snoozeCounter");
            this.snoozeDelay = json.getLong("snoozeDelay");
            // These strings are optional because they are written only when non-empty. A failure
            // here is logged, and parsing goes on to extras.
            try {
                if (!json.isNull("params"))
                    setParams(json.getString("params"));
                if (!json.isNull("label"))
                    setLabel(json.getString("label"));
                if (!json.isNull("path"))
                    setPath(json.getString("path"));
            } catch (Exception e) {
                Log.e("demoCodeME", "" + e.getMessage());
            }

            // Extras is read last and is required. If its key is missing, the outer catch logs the
            // error and extras keeps its previous object.
            setExtras(json.getJSONObject("JSONObject"));
        } catch (Exception e) {
            AppUtils.logError(e, "demoCodeME", "465");
        }
    }


    /**
     * Rebuilds the JSON from the fields. The new object replaces this.json only after every put
     * succeeds, so a failure leaves the previous object in place.
     */
    private synchronized void writeJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("epoch", getEpoch());
            json.put("lastEventEpoch", getLastEventEpoch());
            json.put("before", getBefore());
            json.put("category", getCategory());
            json.put("type", getType());
            json.put("id", getId());
            json.put("repeat", getRepeat());
            json.put("active", this.active);
            if (this.remove > 0) {
                json.put("remove", this.remove);
            }
            json.put("haptic", this.haptic);
            json.put("snoozeCounter", this.snoozeCounter);
            json.put("snoozeDelay", this.snoozeDelay);
            if (!this.params.isEmpty())
                json.put("params", getParams());
            if (!this.label.isEmpty())
                json.put("label", getLabel());
            if (!this.path.isEmpty())
                json.put("path", getPath());
            json.put("JSONObject", getExtras());
            this.json = json;
        } catch (Exception e) {
            AppUtils.logError(e, "demoCodeME", "427");
        }
    }

    /**
     * Returns the provider for a category and type, following the numbering in the lists above:
     * category 1 is moon types 1 to 10, category 2 is sun types 1 to 13, and category 3 is type 1.
     * Example: category 2 with type 8 gives a TwilightEvent2. Any other pair falls through to
     * null, so callers have to check the result.
     */
    public static EventProvider createEvent(Context ctx, MoonEvent event) {
        long type = event.getType();
        long category = event.getCategory();
        if (category == 1) {
            if (type == 1)
                return new NewMoonEvent(ctx, event);
            else if (type == 2)
                return new FirstQuarterEvent(ctx, event);
            else if (type == 3)
                return new FullMoonEvent(ctx, event);
            else if (type == 4)
                return new LastQuarterEvent(ctx, event);
            else if (type == 5)
                return new MoonIlluminationEvent(ctx, event);
            else if (type == 6)
                return new MoonriseEvent(ctx, event);
            else if (type == 7)
                return new MoonSetEvent(ctx, event);
            else if (type == 8)
                return new MeridianPassEvent(ctx, event);
            else if (type == 9)
                return new PerigeeEvent(ctx, event);
            else if (type == 10)
                return new ApogeeEvent(ctx, event);
        } else if (category == 2) {
            if (type == 1)
                return new SunriseEvent(ctx, event);
            else if (type == 2)
                return new SunsetEvent(ctx, event);
            else if (type == 3)
                return new NoonEvent(ctx, event);
            else if (type == 4)
                return new DawnCivilEvent(ctx, event);
            else if (type == 5)
                return new NauticalDawnEvents(ctx, event);
            else if (type == 6)
                return new DawnEvent(ctx, event);
            else if (type == 7)
                return new TwilightCivilEvent(ctx, event);
            else if (type == 8)
                return new TwilightEvent2(ctx, event);
            else if (type == 9)
                return new TwilightEvent(ctx, event);
            else if (type == 10)
                return new DawnGoldenHourEvent(ctx, event);
            else if (type == 11)
                return new GoldenHourEvents(ctx, event);
            else if (type == 12)
                return new DawnBlueHourEvent(ctx, event);
            else if (type == 13)
                return new TwilightBlueHourEvent(ctx, event);
        } else if (category == 3) {
            if (type == 1) {
                return new TimeEvent(ctx, event);
            }
        }
        return null;
    }

    public void setCategory(long category) {
        this.category = category;
    }

    /**
     * Parses the given object at once. Later changes to that object do not reach the fields unless
     * setJson is called again.
     */
    public void setJson(JSONObject json) {
        this.json = json;
        readJson();
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public void setHaptic(boolean haptic) {
        this.haptic = haptic ? 1 : 0;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLastEventEpoch(long lastEventEpoch) {
        this.lastEventEpoch = lastEventEpoch;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setPath(String path) {
        if (path == null) {
            this.path = "";
        } else {
            this.path = path;
        }
    }

    public void setRemove(boolean remove) {
        this.remove = remove ? 1 : 0;
    }

    public void setRepeat(long repeat) {
        this.repeat = repeat;
    }

    /**
     * Changes the extras object in place. true adds snoozeActive, and false removes the key, which
     * isSnoozeActive then reads as false.
     */
    public void setSnoozeActive(boolean value) {
        try {
            JSONObject extras = getExtras();
            if (value)
                extras.put("snoozeActive", true);
            else
                extras.remove("snoozeActive");
            setExtras(extras);
        } catch (Exception e) {
            AppUtils.logError(e,"demoCodeME","339");
        }
    }

    public void setSnoozeCounter(long snoozeCounter) {
        this.snoozeCounter = snoozeCounter;
    }

    public void setType(long type) {
        this.type = type;
    }

    /**
     * The arguments to Long.compare are swapped, so sorting puts larger ids first. Example: with
     * ids 5 and 3, the id-5 event gets compare(3, 5) = -1 and sorts before the id-3 event.
     */
    public int compareById(MoonEvent o) {
        long lhs = getId();
        long rhs = o.getId();
        return Long.compare(rhs, lhs);
    }


    @Override
    public int compareTo(Object o) {
        return compareById((MoonEvent) o);
    }

    public boolean isActive() {
        return this.active > 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only id, as hashCode does, so two events with the same id are equal
        // whatever their other fields hold. This keeps equals and hashCode consistent for hash
        // sets and maps.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MoonEvent that = (MoonEvent) obj;
        return getId() == that.getId();
    }

    public long getBefore() {
        return before;
    }

    public long getCategory() {
        return category;
    }

    public JSONObject getJson() {
        writeJson();
        return json;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    public long getEpoch() {
        return epoch;
    }

    public boolean isHaptic() {
        return this.haptic > 0;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public long getLastEventEpoch() {
        return lastEventEpoch;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public String getParams() {
        return params;
    }

    public String getPath() {
        return path;
    }

    public boolean isRemove() {
        return this.remove > 0;
    }

    public long getRepeat() {
        return repeat;
    }

    /**
     * Fills the given RepeatInfo from repeat, reversing encodeRepeat. Values of zero and above
     * mean counted mode with a count of at least 1, so the default repeat of 0 reads as a count of
     * 1. Negative values are split into decimal digits after the sign is removed.
     */
    public void decodeRepeat(RepeatInfo info) {

        RepeatInfo rtn;

        if (info != null) {
            rtn = info;
        } else {
            rtn = new RepeatInfo();
        }

        if (repeat < 0) {

            rtn.counted = false;
            rtn.count = -1;

            // Each step drops one more low digit: x7 keeps the digits from Monday up, and x1 keeps
            // only the Sunday digit. Example: x = 111112 gives x7 = 11111, x3 = 1 and x1 = 0.
            long x = repeat * -1;

            long x7 = x / 10;
            long x6 = x7 / 10;
            long x5 = x6 / 10;
            long x4 = x5 / 10;
            long x3 = x4 / 10;
            long x2 = x3 / 10;
            long x1 = x2 / 10;


            // Subtracting ten times the next shorter value isolates one digit. For 111112, counter
            // = 2, monday = 11111 - 11110 = 1 > 0, and saturday = 0 - 0 = 0.
            long counter = x - (x7 * 10);
            boolean monday = x7 - (x6 * 10) > 0;
            boolean tuesday = x6 - (x5 * 10) > 0;
            boolean wednesday = x5 - (x4 * 10) > 0;
            boolean thursday = x4 - (x3 * 10) > 0;
            boolean friday = x3 - (x2 * 10) > 0;
            boolean saturday = x2 - (x1 * 10) > 0;
            boolean sunday = x1 > 0;

            rtn.monday = monday;
            rtn.tuesday = tuesday;
            rtn.wednesday = wednesday;
            rtn.thursday = thursday;
            rtn.friday = friday;
            rtn.saturday = saturday;
            rtn.sunday = sunday;


            // Codes 1 to 3 replace the day digits with their fixed sets, and 0 also counts as
            // every day. Code 4 or higher keeps the digits as decoded, so -4 yields no days at
            // all.
            if (counter <= 1) {
                rtn.monday = true;
                rtn.tuesday = true;
                rtn.wednesday = true;
                rtn.thursday = true;
                rtn.friday = true;
                rtn.saturday = true;
                rtn.sunday = true;
            } else if (counter == 2) {
                rtn.monday = true;
                rtn.tuesday = true;
                rtn.wednesday = true;
                rtn.thursday = true;
                rtn.friday = true;
                rtn.saturday = false;
                rtn.sunday = false;
            } else if (counter == 3) {
                rtn.monday = false;
                rtn.tuesday = false;
                rtn.wednesday = false;
                rtn.thursday = false;
                rtn.friday = false;
                rtn.saturday = true;
                rtn.sunday = true;
            }

        } else {
            rtn.counted = true;
            rtn.count = Math.max(repeat, 1);
        }
    }

    /**
     * An absent or null snoozeActive reads as false. A value that getBoolean cannot convert is
     * logged and also gives false.
     */
    public boolean isSnoozeActive() {
        boolean rtn = false;
        try {
            JSONObject json = getExtras();
            if (json != null && !json.isNull("snoozeActive"))
                rtn = json.getBoolean("snoozeActive");
        } catch (Exception e) {
            AppUtils.logError(e,"demoCodeME","328");
        }
        return rtn;
    }

    @Override
    public String toString() {
       return "";
    }

    public long getSnoozeCounter() {
        return snoozeCounter;
    }

    public long getSnoozeDelay() {
        return snoozeDelay;
    }

    public long getType() {
        return type;
    }

    /**
     * Holds a decoded repeat rule. When counted is true, only count matters; otherwise the seven
     * day flags say which weekdays an occurrence may fall on.
     */
    public static class RepeatInfo {
        public boolean counted;
        public long count;
        public boolean monday;
        public boolean tuesday;
        public boolean wednesday;
        public boolean thursday;
        public boolean friday;
        public boolean saturday;
        public boolean sunday;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * One candidate alert time in Unix seconds, produced by a provider's listEvents. isActiveFlag
     * is set when the time matches the repeat rule.
     */
    public static class EventTime {
        public long time = 0;
        public boolean isActiveFlag = false;

        public EventTime(long time, boolean isActiveFlag) {
            this.time = time;
            this.isActiveFlag = isActiveFlag;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public void setActive(boolean active) {
        this.active = active ? 1 : 0;
    }

    public void setBefore(long before) {
        this.before = before;
    }

}

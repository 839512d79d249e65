package app.data;

import android.util.Log;

abstract class NearestValueFinder {

    // Largest distance accepted as a match; also the step used to skip through the table.
    private static final long CYCLE = 2577480L;

    static long nearestNewMoon(long time) {
        return nearestValue(time, ValueTable.values);
    }

    static long nearestFullMoon(long time) {
        return nearestValue(time, LookupTable.values);
    }

    static long nearestFirstQuarter(long time) {
        return nearestValue(time, TimeOffsets.values);
    }

    static long nearestLastQuarter(long time) {
        return nearestValue(time, LongTables.values);
    }

    /**
     * Expects values in ascending order. Returns time itself when no entry lies within CYCLE or
     * when the lookup throws, for example on an empty array or an index past its end.
     */
    private static long nearestValue(long time, long[] values) {
        long nearest;
        long diff;

        try {
            // Starts the search ahead of the first entry. When time is 10 × CYCLE after
            // values[0], the search begins at index 10.
            int skipSearch = (int) ((Math.abs(time - values[0]))/ CYCLE);
            nearest = values[skipSearch];
            for (int i = skipSearch + 1; i < values.length; ) {
                long curr = values[i];
                if (Math.abs(time - nearest) > Math.abs(time - curr)) {
                    nearest = curr;
                }
                // Stops once an entry lies more than CYCLE past time, because later entries in
                // the ascending table are even further away.
                if (time + CYCLE < curr) {
                    break;
                }
                int skipBy = (int) ((Math.abs(time - curr))/ CYCLE);
                i += Math.max(skipBy, 1);
            }
            diff = Math.abs(time - nearest);
        } catch (Exception e) {
            Log.e("quaveRenCodeMP", "Error: " + e.getMessage());
            return time;
        }

        if (diff < CYCLE) {
            return nearest;
        } else {
            return time;
        }
    }
}

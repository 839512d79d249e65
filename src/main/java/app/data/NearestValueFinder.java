package app.data;

import android.util.Log;

abstract class NearestValueFinder {

    // Largest distance accepted as a match; also the step used to skip through the table.
    private static final long CYCLE = 2577480L;

    static long nearestNewMoon(long millis) {
        return nearestValue(millis, ValueTable.values);
    }

    static long nearestFullMoon(long millis) {
        return nearestValue(millis, LookupTable.values);
    }

    static long nearestFirstQuarter(long millis) {
        return nearestValue(millis, TimeOffsets.offsets);
    }

    static long nearestLastQuarter(long millis) {
        return nearestValue(millis, LongTables.valueTable);
    }

    /**
     * Expects values in ascending order. Returns millis itself when no entry lies within CYCLE or
     * when the lookup throws, for example on an empty array or an index past its end.
     */
    private static long nearestValue(long millis, long[] values) {
        long nearest;
        long diff;

        try {
            // Starts the search ahead of the first entry. When millis is 10 × CYCLE after
            // values[0], the search begins at index 10.
            int skipSearch = (int) ((Math.abs(millis - values[0]))/ CYCLE);
            nearest = values[skipSearch];
            for (int i = skipSearch + 1; i < values.length; ) {
                long curr = values[i];
                if (Math.abs(millis - nearest) > Math.abs(millis - curr)) {
                    nearest = curr;
                }
                // Stops once an entry lies more than CYCLE past millis, because later entries in
                // the ascending table are even further away.
                if (millis + CYCLE < curr) {
                    break;
                }
                int skipBy = (int) ((Math.abs(millis - curr))/ CYCLE);
                i += Math.max(skipBy, 1);
            }
            diff = Math.abs(millis - nearest);
        } catch (Exception e) {
            Log.e("quaveRenCodeMP", "Error: " + e.getMessage());
            return millis;
        }

        if (diff < CYCLE) {
            return nearest;
        } else {
            return millis;
        }
    }
}

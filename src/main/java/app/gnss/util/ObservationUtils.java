/*
 * Orders observations newest first and converts time values to milliseconds through the shared
 * Clock. The comparator sorts by timestamp, then by normalized code, then by type rank, each in
 * descending order, and uses mapSentinel and typeCode as its keys. Both time helpers log a parse
 * failure and return -1, so callers cannot tell that case apart from a parsed value of -1.
 */
package app.gnss.util;

import core.Clock;
import java.util.Comparator;
import logging.Log;
import observation.Observation;
import observation.Type1Observation;
import observation.Type2Observation;
import observation.Type3Observation;
import observation.Type4Observation;
import observation.Type5Observation;
import time.TimeFormat;
import util.LocationFormatter;

public abstract class ObservationUtils {
    /**
     * One shared, stateless instance; it is public and not final, so any caller can replace it.
     */
    public static ObservationComparator comparator = new ObservationComparator();

    public static int normalizeCode(int code) {
        return mapSentinel(code);
    }

    public static int typeRank(Observation observation) {
        return typeCode(observation);
    }

    public static long timeFromLong(long time) {
        // Only the parse is inside the try, so a failure in format reaches the caller, while any
        // Throwable from parsing, errors included, is logged and becomes -1.
        String text = TimeFormat.format(time);
        try {
            return Clock.getInstance().parseMillis(text);
        } catch (Throwable e) {
            Log.error(e);
            return -1L;
        }
    }

    public static long timeFromString(String str) {
        // A blank string skips parsing and returns -1 without logging.
        if (!LocationFormatter.isBlank(str)) {
            try {
                return Clock.getInstance().parseMillis(str);
            } catch (Throwable e) {
                Log.error(e);
                return -1L;
            }
        }
        return -1L;
    }

    // 99 is mapped to -999 so that it sorts last
    public static int mapSentinel(int code) {
        return code == 99 ? -999 : code;
    }

    /**
     * The checks run in this order and the first match wins; an object of none of the five types,
     * and also null, ranks 0.
     */
    public static int typeCode(Observation observation) {
        if (observation instanceof Type3Observation) {
            return 3;
        }
        if (observation instanceof Type4Observation) {
            return 4;
        }
        if (observation instanceof Type1Observation) {
            return 1;
        }
        if (observation instanceof Type2Observation) {
            return 2;
        }
        return observation instanceof Type5Observation ? 5 : 0;
    }

    public static class ObservationComparator implements Comparator<Observation> {
        public ObservationComparator() {
        }

        @Override
        public int compare(Observation observation, Observation other) {
            return compareObservations(observation, other);
        }

        public int compareObservations(Observation observation, Observation other) {
            // other is compared with observation to sort descending: with observation at 100 and
            // other at 200, Long.compare(200, 100) is 1, so the newer one comes first.
            int compare = Long.compare(other.timestamp, observation.timestamp);
            if (compare == 0) {
                // On equal timestamps, codes 5 and 99 compare as 5 and -999, so code 5 comes
                // first.
                compare = Integer.compare(normalizeCode(other.code), normalizeCode(observation.code));
            }
            return compare == 0 ? Integer.compare(typeRank(other), typeRank(observation)) : compare;
        }
    }
}

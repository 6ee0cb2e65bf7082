/*
 * Process-wide string map that is dumped as "key:value" pairs joined by "|". drain takes the dump
 * and empties the map in one call.
 */
package app.stats;

import java.util.Hashtable;
import java.util.Map;

public class StatsMap extends Hashtable {
    public static StatsMap instance = new StatsMap();

    public static StatsMap getInstance() {
        return instance;
    }

    /**
     * Both methods are synchronized on the map itself, as Hashtable's own methods are, so no entry
     * can be added between the dump and the clear.
     */
    public synchronized String drain() {
        String dump = toString();
        clear();
        return dump;
    }

    @Override
    public synchronized String toString() {
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry entry : (java.util.Set<Map.Entry>) entrySet()) {
            // Keys and values must be Strings; any other type makes the cast throw
            // ClassCastException.
            buffer.append((String) entry.getKey());
            buffer.append(":");
            buffer.append((String) entry.getValue());
            buffer.append("|");
        }
        if (buffer.length() > 0) {
            // Removes the trailing "|": {a=1, b=2} gives "a:1|b:2", in Hashtable iteration order.
            // An empty map gives "".
            buffer.setLength(buffer.length() - 1);
        }
        return buffer.toString();
    }
}

/*
 * Holds a main id and a set of all ids, which collectIds fills; toString prints both.
 */
package app.location;

import java.util.HashSet;

public class LocationIdSet {
    public HashSet<Long> allIds = new HashSet<>();
    public long mainId;

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("main: " + mainId);
        builder.append(", ");
        builder.append("all: " + allIds.toString());

        return builder.toString();
    }
}

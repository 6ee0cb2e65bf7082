/*
 * Plain JUnit tests of LocationCacheUtil and BinaryCodec. Location records are built with
 * record(), turned into a RecordTable or a LocationIdSet, encoded to bytes and decoded back, then
 * compared set by set or item by item. The byte lengths checked here pin the encoded layouts, and
 * the error cases pin what null, short and ragged input produce.
 */
package app.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.context.LocationContext;
import app.model.Anchor;
import app.model.Item;
import app.model.TimedItem;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class LocationCacheUtilTest {
    /**
     * Builds a LocationContext with main as its main item; a mainId of 0 leaves the anchor null,
     * and each value in ids is added as a further anchor, zeros included.
     */
    private static LocationContext record(Item main, long mainId, long... ids) {
        LocationContext c = new LocationContext();
        c.main = main;
        c.anchor = mainId == 0 ? null : new Anchor(mainId);
        for (long id : ids) c.anchors.add(new Anchor(id));
        return c;
    }

    @Test
    public void recordTableEncodesAndDecodesToSameEntries() {
        // Main item with modified time 30; it becomes the primary entry and is also one of the
        // three items.
        Item main = new Item("b", 3, 4, 10L, 30L);
        LocationContext c = record(main, 0);
        c.items.addAll(Arrays.asList(main, new TimedItem("a", 1, 9, 5L, 20L), new Item("c", 7, 2, 1L, 40L)));
        RecordTable table = new RecordTable(true);
        table.version = 2;
        // Entries come out sorted by modified time, so the timed item with time 20 comes first,
        // before 30 and 40, and the main item is also kept as the primary entry.
        LocationCacheUtil.fillEntries(c, table);
        assertEquals(3, table.entries.size());
        assertEquals(20L, table.entries.get(0).modifiedTime);   // sorted oldest first
        assertEquals(9, table.entries.get(0).length);           // span of the timed item
        assertEquals(1, table.primaryEntry.kind);
        assertEquals(30L, table.primaryEntry.modifiedTime);

        byte[] bytes = BinaryCodec.encodeTable(table);
        // 1 byte plus a 4-byte field plus 28 bytes per entry, so three entries encode to 89 bytes.
        assertEquals(1 + 4 + 3 * 28, bytes.length);
        // Decoding with the same flag gives an equal table, so equals and hashCode must agree
        // across the round trip.
        RecordTable decoded = BinaryCodec.decodeTable(bytes, true);
        assertTrue(decoded.isValid());
        assertEquals(table.entries, decoded.entries);
        assertEquals(table.primaryEntry, decoded.primaryEntry);
        assertEquals(table, decoded);
        assertEquals(table.hashCode(), decoded.hashCode());
        // Equal tables must hash alike, whatever the flag they were decoded with.
        RecordTable other = BinaryCodec.decodeTable(bytes, false);
        // Written as an implication: if the two decodings are equal their hashes must match, and
        // unequal ones pass either way.
        assertTrue(!decoded.equals(other) || decoded.hashCode() == other.hashCode());

        // Error paths: absent, short and ragged data give no valid table.
        assertNull(BinaryCodec.encodeTable(new RecordTable(false)));
        // Two bytes are shorter than the 5-byte head, so the result is not valid.
        assertFalse(BinaryCodec.decodeTable(new byte[]{2, 1}, false).isValid());
        // Dropping 3 bytes leaves 86, which is not 5 plus whole 28-byte entries, and the decoder
        // then keeps no entries.
        RecordTable ragged = BinaryCodec.decodeTable(Arrays.copyOf(bytes, bytes.length - 3), false);
        assertTrue(ragged.entries.isEmpty());
    }

    @Test
    public void idSetEncodesAndDecodes() {
        LocationIdSet ids = new LocationIdSet();
        // mainId 7 with anchors 3, 0 and 9: the zero id is dropped and the main id joins the set,
        // giving {3, 7, 9}.
        LocationCacheUtil.collectIds(record(null, 7L, 3L, 0L, 9L), ids);
        assertEquals(7L, ids.mainId);
        assertEquals(new HashSet<>(Arrays.asList(3L, 7L, 9L)), ids.allIds);
        byte[] bytes = BinaryCodec.encodeIdSet(ids);
        // 12 bytes of head plus 8 per id: 36 bytes for three ids.
        assertEquals(12 + 3 * 8, bytes.length);
        LocationIdSet decoded = BinaryCodec.decodeIdSet(bytes);
        assertEquals(ids.mainId, decoded.mainId);
        assertEquals(ids.allIds, decoded.allIds);
        // Cutting 4 bytes leaves 20 bytes after the head, two whole ids; the partial third is
        // skipped.
        assertEquals(2, BinaryCodec.decodeIdSet(Arrays.copyOf(bytes, bytes.length - 4)).allIds.size());
        // Five bytes are fewer than the 12-byte head, so mainId comes back as 0.
        assertEquals(0L, BinaryCodec.decodeIdSet(new byte[5]).mainId);
        assertEquals(-2L, BinaryCodec.readLong(BinaryCodec.longToBytes(-2L), 0));
        // intToBytes writes the low byte first: 0x01020304 becomes 4, 3, 2, 1.
        assertArrayEquals(new byte[]{4, 3, 2, 1}, BinaryCodec.intToBytes(0x01020304));
    }

    @Test
    public void similarityAboveAndBelowThreshold() {
        HashSet<Long> a = new HashSet<>(Arrays.asList(1L, 2L, 3L));
        // {1,2,3} and {2,3,4} share two of three ids and count as similar; {3,4,5} shares one and
        // does not.
        assertTrue(LocationCacheUtil.isSimilarSet(a, new HashSet<>(Arrays.asList(2L, 3L, 4L))));
        assertFalse(LocationCacheUtil.isSimilarSet(a, new HashSet<>(Arrays.asList(3L, 4L, 5L))));
        // At threshold 0.5 the id sets {1,2,3} and {1,2,4} match, while {1,2,3} and {5,6,3},
        // sharing only 3, do not.
        assertTrue(LocationCacheUtil.similarIds(record(null, 1L, 2L, 3L), record(null, 1L, 2L, 4L), 0.5));
        assertFalse(LocationCacheUtil.similarIds(record(null, 1L, 2L, 3L), record(null, 5L, 6L, 3L), 0.5));
        // {1,2} and {2,3} share one element of two in each set, giving 0.5 and 0.5 as the first
        // two values.
        assertArrayEquals(new double[]{0.5, 0.5, 1.0},
                LocationCacheUtil.setSimilarity(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(Arrays.asList(2, 3))), 0.0);
        // Two empty sets yield all zeros rather than NaN.
        assertArrayEquals(new double[]{0, 0, 0}, LocationCacheUtil.longSetSimilarity(new HashSet<>(), new HashSet<>()), 0.0);
        int[] n = new int[1];
        // A record with no main anchor and no other ids gives null and leaves the count in n at 0.
        assertNull(LocationCacheUtil.extractIds(record(null, 0L), n));
        assertEquals(0, n[0]);
    }

    @Test
    public void recordsMatchOnMainKeyAndPinnedItems() {
        Item x = new Item("x", 0, 1, 0L, 0L);
        Item pinned = new Item("p", 0, 1, 0L, 0L);
        pinned.pinned = true;
        // a and b share the main key x although b's main item differs in every other field.
        LocationContext a = record(x, 0), b = record(new Item("x", 5, 5, 1L, 1L), 0);
        a.items.addAll(Arrays.asList(pinned, x));
        b.items.addAll(Arrays.asList(new Item("p", 0, 0, 0L, 0L), new Item("other", 0, 0, 0L, 0L)));
        // sameRecord holds on the main key and on the pinned item p, which b also holds, while the
        // full item lists differ, as sameItems shows.
        assertTrue(LocationCacheUtil.sameRecord(a, b));
        assertFalse(LocationCacheUtil.sameItems(a.items, b.items, false));
        b.items.set(0, x);
        // Replacing b's p with x takes the pinned item out of b, so the records no longer match.
        assertFalse(LocationCacheUtil.sameRecord(a, b));
        // A null key and a zero id do not count as a match here.
        assertFalse(LocationCacheUtil.sameKey(new Item(null, 0, 0, 0L, 0L), new Item(null, 0, 0, 0L, 0L)));
        assertFalse(LocationCacheUtil.sameId(0L, 0L));
        // toEntry with a null second argument gives null.
        assertSame(null, LocationCacheUtil.toEntry(x, null));
    }
}

/*
 * Converts RecordTable and LocationIdSet values to and from compact byte arrays, with every number
 * stored little-endian. The int and long helpers put the least significant byte first, and the
 * table and id-set codecs are built only from them. Encoders return null when there is nothing to
 * store. Decoders catch exceptions and fall back to an empty object on short or malformed input,
 * and they stop early rather than read past the end.
 */
package app.location;

import java.io.ByteArrayOutputStream;

public abstract class BinaryCodec {

    /**
     * Example: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] intToBytes(int v) {
        byte[] src = new byte[4];
        for (int i = 0; i < src.length; i++) {
            src[i] = new Integer(v & 0xFF).byteValue();
            v >>= 8;
        }
        return src;
    }

    public static byte[] longToBytes(long v) {
        byte[] src = new byte[8];
        for (int i = 0; i < src.length; i++) {
            src[i] = new Long(v & 0xFF).byteValue();
            v >>= 8;
        }
        return src;
    }

    /**
     * Masking with 0xFF keeps a byte such as 0x80 at 128 instead of sign-extending it to a
     * negative int. Four bytes must exist from start, or the read throws.
     */
    public static int readInt(byte[] buf, int start) {
        int a = (buf[start] & 0xFF);
        int b = (buf[start + 1] & 0xFF);
        int c = (buf[start + 2] & 0xFF);
        int d = (buf[start + 3] & 0xFF);
        return (d << 24) | (c << 16) | (b << 8) | a;
    }

    /**
     * Each byte is widened to long before shifting, because an int shift by 32 or more would wrap
     * around.
     */
    public static long readLong(byte[] buf, int start) {
        long a = (buf[start] & 0xFF);
        long b = (buf[start + 1] & 0xFF);
        long c = (buf[start + 2] & 0xFF);
        long d = (buf[start + 3] & 0xFF);
        long e = (buf[start + 4] & 0xFF);
        long f = (buf[start + 5] & 0xFF);
        long g = (buf[start + 6] & 0xFF);
        long h = (buf[start + 7] & 0xFF);
        return h << 56 | g << 48 | f << 40 | e << 32 | d << 24 | c << 16 | b << 8  | a;
    }

    /**
     * Layout is one version byte, a four-byte count, then 28 bytes per entry, so two entries take
     * 1 + 4 + 56 = 61 bytes.
     */
    public static byte[] encodeTable(RecordTable value) {
        if (value == null || value.version == 0) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(64);
        // write(int) keeps the low eight bits, so a negative version byte is stored as well.
        os.write(value.version);

        // A null list is written as count 0, which decodes back to an empty list.
        if (value.entries == null) {
            os.write(intToBytes(0), 0, 4);
        } else {
            os.write(intToBytes(value.entries.size()), 0, 4);

            for (RecordTable.TableEntry e : value.entries) {
                os.write(intToBytes(e.start), 0, 4);;
                os.write(intToBytes(e.length), 0, 4);
                os.write(longToBytes(e.createdTime), 0, 8);
                os.write(longToBytes(e.modifiedTime), 0, 8);
                os.write(intToBytes(e.kind), 0, 4);
            }
        }
        return os.toByteArray();
    }

    public static RecordTable decodeTable(byte[] value, boolean useEntryHash) {
        // Below five bytes there is no full header, so the result is an empty table with version
        // 0.
        if (value == null || value.length < 5) {
            return new RecordTable(useEntryHash);
        }

        try {
            RecordTable table = new RecordTable(useEntryHash);

            int pos = 0;
            table.version = value[pos++];
            int count = readInt(value, pos);
            pos += 4;

            // If the body is not a whole number of 28-byte entries, the table keeps its version
            // but gets no entries.
            if ((value.length - pos) % 28 != 0) {
                return table;
            }

            // Each entry takes 28 bytes: start, length, created time, modified time, kind
            for (int i = 0; i < count; i++) {
                // pos moves first, so the entry lies at pos - 28 up to pos. A count larger than
                // the bytes can hold stops the loop here, and a negative count skips it entirely.
                pos += 28;

                if (pos > value.length) {
                    return table;
                }

                RecordTable.TableEntry e = new RecordTable.TableEntry();

                e.start = readInt(value, (pos - 28));
                e.length = readInt(value, (pos - 24));
                e.createdTime = readLong(value, (pos - 20));
                e.modifiedTime = readLong(value, (pos - 12));
                e.kind = readInt(value, (pos - 4));
                table.entries.add(e);

                // If several entries have kind 1, the last one read becomes primaryEntry.
                if (e.kind == 1) {
                    table.primaryEntry = e;
                }
            }

            return table;
        } catch (Exception e) {
            return new RecordTable(useEntryHash);
        }
    }

    /**
     * Layout is an eight-byte mainId, a four-byte count, then eight bytes per id, so mainId with
     * three ids takes 8 + 4 + 24 = 36 bytes.
     */
    public static byte[] encodeIdSet(LocationIdSet value) {
        if (value == null || (value.mainId == 0 && value.allIds.size() == 0)) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        os.write(longToBytes(value.mainId), 0, 8);
        if (value.allIds == null) {
            os.write(intToBytes(0), 0, 4);
        } else {
            os.write(intToBytes(value.allIds.size()), 0, 4);
            for (Long e : value.allIds) {
                os.write(longToBytes(e), 0, 8);
            }
        }
        return os.toByteArray();
    }

    public static LocationIdSet decodeIdSet(byte[] value) {
        // Twelve bytes is the header: mainId plus count.
        if (value == null || value.length < 12) {
            return new LocationIdSet();
        }

        try {
            LocationIdSet idSet = new LocationIdSet();

            int pos = 0;
            idSet.mainId = readLong(value, pos);
            pos += 8;
            int count = readInt(value, pos);
            pos += 4;

            for (int i = 0; i < count; i++) {
                // As in decodeTable, a count beyond the available bytes keeps the ids read so far
                // and returns.
                pos += 8;
                if (pos > value.length) {
                    return idSet;
                }
                idSet.allIds.add(readLong(value, (pos - 8)));
            }
            return idSet;
        } catch (Exception e) {
            return new LocationIdSet();
        }
    }
}

/*
 * Holds a versioned list of timed entries, one of which may be primary, as filled in by
 * BinaryCodec.decodeTable. Its hash follows either the primary entry or the whole list, chosen by
 * the useEntryHash flag fixed at construction, while equality compares all of them.
 */
package app.location;

import java.util.ArrayList;
import java.util.Objects;

public class RecordTable {
    public static class TableEntry {
        public int start;
        public int length;

        public long createdTime;
        public long modifiedTime;

        public int kind;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || !(o instanceof TableEntry)) return false;
            TableEntry that = (TableEntry) o;
            return this.start == that.start &&
                    this.length == that.length &&
                    this.createdTime == that.createdTime &&
                    this.modifiedTime == that.modifiedTime &&
                    this.kind == that.kind;
        }

        /**
         * The int casts keep only the low 32 bits of each timestamp. Times that differ only above
         * those bits hash alike but still differ under equals.
         */
        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + length;
            result = 31 * result + (int) createdTime;
            result = 31 * result + (int) modifiedTime;
            result = 31 * result + kind;
            return result;
        }

        /**
         * kind is left out, so entries that differ only in kind print the same.
         */
        @Override
        public String toString() {
            return start + "," + length + "," + createdTime + "," + modifiedTime;
        }
    }

    public boolean useEntryHash;

    public RecordTable(boolean useEntryHash) {
        this.useEntryHash = useEntryHash;
    }

    public byte version;

    /**
     * Stays null unless an entry of kind 1 is decoded.
     */
    public TableEntry primaryEntry;

    public ArrayList<TableEntry> entries = new ArrayList<>();

    /**
     * version is a signed byte, so stored values 0x80 to 0xFF read as negative and count as
     * invalid, like the default 0.
     */
    public boolean isValid() {
        return this.version > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof RecordTable)) return false;
        RecordTable that = (RecordTable) o;
        // useEntryHash and primaryEntry take part too, so that equal tables hash alike.
        return this.version == that.version && this.useEntryHash == that.useEntryHash &&
                Objects.equals(this.primaryEntry, that.primaryEntry) &&
                Objects.equals(this.entries, that.entries);
    }

    @Override
    public int hashCode() {
        // With no primary entry, or a null list when useEntryHash is false, the hash is just the
        // version.
        int result = 0;
        if (useEntryHash) {
            if (this.primaryEntry == null) {
                return version;
            }
            result = version;
            result = 31 * result + primaryEntry.hashCode();
        } else {
            if (this.entries == null) {
                return version;
            }
            result = version;
            result = 31 * result + entries.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        return entries.toString() + "#" + version;
    }
}

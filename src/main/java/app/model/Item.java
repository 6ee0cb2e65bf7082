package app.model;

/**
 * One item of a location record: its key, its place (start, length) and when it was created and
 * last modified. Pinned items are the ones that must match when records are compared.
 */
public class Item {
    public Object key;
    public int start;
    public int length;
    public long createdTime;
    public long modifiedTime;
    public boolean pinned;

    public Item(Object key, int start, int length, long createdTime, long modifiedTime) {
        this.key = key;
        this.start = start;
        this.length = length;
        this.createdTime = createdTime;
        this.modifiedTime = modifiedTime;
    }

    public Object getKey() {
        return key;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
}

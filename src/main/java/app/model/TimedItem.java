package app.model;

/**
 * An item that lasts a span of time; the span stands for its length.
 */
public class TimedItem extends Item {
    public int span;

    public TimedItem(Object key, int start, int span, long createdTime, long modifiedTime) {
        super(key, start, span, createdTime, modifiedTime);
        this.span = span;
    }
}

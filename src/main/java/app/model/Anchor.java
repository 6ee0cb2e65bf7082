package app.model;

/**
 * A fixed point a location record is tied to; id 0 means none.
 */
public class Anchor {
    public long id;

    public Anchor(long id) {
        this.id = id;
    }
}

package observation;

/**
 * An observation of kind 5.
 */
public class Type5Observation extends Observation {
    public Type5Observation(long timestamp, int code) {
        super(timestamp, code);
    }
}

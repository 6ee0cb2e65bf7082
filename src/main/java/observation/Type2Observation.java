package observation;

/**
 * An observation of kind 2.
 */
public class Type2Observation extends Observation {
    public Type2Observation(long timestamp, int code) {
        super(timestamp, code);
    }
}

package observation;

/**
 * An observation of kind 3.
 */
public class Type3Observation extends Observation {
    public Type3Observation(long timestamp, int code) {
        super(timestamp, code);
    }
}

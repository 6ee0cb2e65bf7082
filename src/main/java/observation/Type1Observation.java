package observation;

/**
 * An observation of kind 1.
 */
public class Type1Observation extends Observation {
    public Type1Observation(long timestamp, int code) {
        super(timestamp, code);
    }
}

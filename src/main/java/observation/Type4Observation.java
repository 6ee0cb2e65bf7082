package observation;

/**
 * An observation of kind 4.
 */
public class Type4Observation extends Observation {
    public Type4Observation(long timestamp, int code) {
        super(timestamp, code);
    }
}

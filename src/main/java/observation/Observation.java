package observation;

/**
 * One GNSS observation: when it was taken (epoch ms) and its code. Its kind is given by its
 * subclass, Type1Observation to Type5Observation.
 */
public class Observation {
    public long timestamp;
    public int code;

    public Observation(long timestamp, int code) {
        this.timestamp = timestamp;
        this.code = code;
    }
}

/*
 * Pairs a millisecond time with a seconds value; toString prints both.
 */
package app.sample;

public class TimeSample {
    public long timeMillis;
    public double seconds;

    @Override
    public String toString() {
        return "[time:" + timeMillis + ",sec:" + seconds + "]";
    }
}

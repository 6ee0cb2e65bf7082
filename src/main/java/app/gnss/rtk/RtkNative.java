/*
 * Declares, without implementing, operations that take GNSS measurement and ephemeris lists, a
 * clock, coordinates, observations and strings, and return ints, longs, strings or bytes. Several
 * methods can pass extra results back only through caller-allocated arrays such as out, status,
 * result, position and covariance, so callers must size those arrays before each call.
 */
package app.gnss.rtk;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.security.gnssrtk.GnssObservation;
import com.amap.location.support.security.gnssrtk.LinkInfo;
import com.amap.location.support.security.gnssrtk.RtkSolM;

import java.util.List;

public interface RtkNative {
    void collectObservations(List measurements, AmapGnssClock clock, long time, double x, double y, double z, int[] out);

    String formatMessage(int first, int second, int third);

    String formatReport(String key, int first, int second, String value, int third);

    void reset();

    void setTime(long time, int first, int second);

    String buildUrl(String base, String path, String query);

    byte[] decodeFrame(byte[] data, int length);

    int getStatus();

    int getVersion();

    long parseTimestamp(String text);

    int setParams(String name, double[] values);

    void release();

    int lookupId(String name);

    void feedEphemeris(List list, long time, int[] out);

    /**
     * The int return carries one value; anything more can only come back by writing into status
     * and result, because Java passes these arrays by reference and cannot reassign the caller's
     * variables.
     */
    int locate(GnssObservation observation, long time, List list, long startTime, AmapLocation location, long endTime, int[] status, double[] result);

    int mapErrorCode(int code);

    int computeSolution(long time, long interval, double x, double y, double z, float accuracy, float speed, float bearing);

    int solveRtk(GnssObservation observation, long time, double[] position, double[] velocity, int[] status, double[] covariance, RtkSolM solution, LinkInfo linkInfo);

    int validateKey(String key);
}

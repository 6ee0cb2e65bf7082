/*
 * Tests ObservationUtils' comparator, its code and time helpers, and the four task classes. The
 * sort test builds six observations that differ in time, code or subclass and checks their exact
 * sorted order. The time test checks a round trip through TimeFormat.format and -1 for blank, null
 * or unparseable text. The task test checks that execute leaves message, code and value as passed
 * to the constructor.
 */
package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.gnss.task.IdleTask;
import app.gnss.task.ReadTask;
import app.gnss.task.SyncTask;
import app.gnss.task.WriteTask;
import app.gnss.util.ObservationUtils;

import base.BaseTask;
import message.Message;
import observation.Observation;
import observation.Type1Observation;
import observation.Type3Observation;
import observation.Type5Observation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservationUtilsTest {
    @Test
    public void observationsSortNewestThenCodeThenType() {
        Observation old = new Type3Observation(1L, 7);
        // Code 99 is normalized to -999, so this one sorts below code 2 despite its larger raw
        // code.
        Observation sentinel = new Type3Observation(5L, 99);
        Observation code2 = new Type1Observation(5L, 2);
        Observation type3 = new Type3Observation(5L, 7);
        Observation type5 = new Type5Observation(5L, 7);
        Observation plain = new Observation(5L, 7);
        List<Observation> list = new ArrayList<>(Arrays.asList(old, sentinel, code2, plain, type3, type5));
        Collections.sort(list, ObservationUtils.comparator);
        // Time 5 beats time 1, so old comes last. Among time-5 entries, code 7 beats 2 beats the
        // normalized -999. Within code 7, Type5 ranks above Type3, which ranks above the plain
        // base class.
        assertEquals(Arrays.asList(type5, type3, plain, code2, sentinel, old), list);
        assertEquals(-999, ObservationUtils.normalizeCode(99));
        assertEquals(0, ObservationUtils.typeRank(null));
    }

    @Test
    public void timesParseBackOrGiveMinusOne() {
        assertEquals(1700000000123L, ObservationUtils.timeFromLong(1700000000123L));
        long t = ObservationUtils.timeFromLong(86400000L);
        // Formatting a time and parsing it back must give what timeFromLong gives for the same
        // millis.
        assertEquals(t, ObservationUtils.timeFromString(time.TimeFormat.format(86400000L)));
        assertEquals(-1L, ObservationUtils.timeFromString("  "));
        assertEquals(-1L, ObservationUtils.timeFromString(null));
        assertEquals(-1L, ObservationUtils.timeFromString("not a time"));
    }

    @Test
    public void tasksKeepTheirArgumentsAndDoNothing() {
        Message m = new Message();
        // IdleTask, ReadTask, SyncTask and WriteTask share one check. Each must keep the
        // constructor arguments after execute.
        for (BaseTask task : new BaseTask[]{new IdleTask(m, 1, 2), new ReadTask(m, 1, 2), new SyncTask(m, 1, 2), new WriteTask(m, 1, 2)}) {
            task.execute();
            assertSame(m, task.message);
            assertEquals(1, task.code);
            assertEquals(2, task.value);
        }
    }
}

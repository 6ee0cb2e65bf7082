/*
 * Tests AutoScroller's edge scrolling. Target captures whatever is posted for the next animation
 * frame, and runFrames plays those frames by hand, advancing the Robolectric clock 16 ms before
 * each one. Recorder reports that it can scroll only vertically and adds up each scroll delta. The
 * test walks one gesture through its stages: disabled, touch in the middle, touch near the bottom
 * edge, then lifting the finger.
 */
package ui.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AutoScrollerTest {
    /** A view that keeps what is posted for the next frame, so the test runs the frames. */
    static class Target extends View {
        /**
         * Queue of frames in posting order, run only by runFrames.
         */
        final List<Runnable> frames = new ArrayList<>();
        /**
         * Stays -1 until a delayed frame is posted.
         */
        long lastDelay = -1;

        Target(Context context) {
            super(context);
        }

        @Override
        public void postOnAnimation(Runnable action) {
            // Nothing goes to the real frame scheduler; a frame runs only when the test calls
            // runFrames.
            frames.add(action);
        }

        @Override
        public void postOnAnimationDelayed(Runnable action, long delayMillis) {
            lastDelay = delayMillis;
            frames.add(action);
        }

        /**
         * Returns how many frames ran, up to max. A result below max means the queue emptied,
         * because the scroller stopped posting frames.
         */
        int runFrames(int max) {
            int n = 0;
            for (; n < max && !frames.isEmpty(); n++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                // The frame is removed before it runs, so a frame that posts its successor appends
                // it to the queue.
                frames.remove(0).run();
            }
            return n;
        }
    }

    static class Recorder extends AutoScroller {
        int scrolledY;
        int calls;

        Recorder(View target) {
            super(target);
        }

        @Override
        public boolean canScrollHorizontally(int direction) {
            return false;
        }

        @Override
        public boolean canScrollVertically(int direction) {
            return true;
        }

        @Override
        public void onScrollBy(int dx, int dy) {
            calls++;
            // Positive dy means scrolling down.
            scrolledY += dy;
        }
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A new event whose down time and event time are both now, with meta state 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void touchNearTheBottomEdgeScrollsDown() {
        Target view = new Target(RuntimeEnvironment.getApplication());
        // The layout gives the view a 1000 px height; without it the view has no size to measure
        // the edges against.
        view.layout(0, 0, 200, 1000);
        Recorder scroller = new Recorder(view);

        // Disabled: touches pass through and nothing scrolls.
        assertFalse(scroller.onTouch(view, touch(MotionEvent.ACTION_DOWN, 100, 990)));
        assertFalse(scroller.scrolling);

        scroller.setEnabled(true);
        scroller.consumeTouch = true;
        // In the middle nothing scrolls.
        assertFalse(scroller.onTouch(view, touch(MotionEvent.ACTION_DOWN, 100, 500)));
        assertTrue(view.frames.isEmpty());

        // Near the bottom edge: the scroll waits the activation delay, then moves down frame by
        // frame while the touch is held.
        assertTrue(scroller.onTouch(view, touch(MotionEvent.ACTION_MOVE, 100, 980)));
        // The first frame is delayed by TAP_TIMEOUT, and nothing scrolls before it runs.
        assertEquals(AutoScroller.TAP_TIMEOUT, view.lastDelay);
        assertEquals(0, scroller.calls);
        // All 30 frames ran, about 480 ms of clock, because each frame posted the next one while
        // the touch was held.
        assertEquals(30, view.runFrames(30));
        assertTrue(scroller.scrolledY > 0);

        // Lifting the finger ramps the speed down and ends the scroll.
        scroller.onTouch(view, touch(MotionEvent.ACTION_UP, 100, 980));
        // Fewer than 100 frames ran, so the scroller stopped posting after slowing down.
        assertTrue(view.runFrames(100) < 100);
        assertFalse(scroller.scrolling);
        assertTrue(view.frames.isEmpty());
    }
}

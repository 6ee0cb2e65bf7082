/*
 * A touch listener that scrolls a target view on its own while the pointer stays near an edge. On
 * down and move, onTouch turns the pointer position into a per-axis speed through
 * computeAxisVelocity and computeEdgeVelocity and stores it in ScrollerState. startScroll then
 * runs or posts ScrollRunnable, which re-posts itself each animation frame and passes onScrollBy
 * the deltas from ScrollerState's ramp curve. Up or cancel calls finishScroll, which starts the
 * ramp-down, and the runnable stops once the ramp finishes or canScroll fails. enabled starts
 * false, so setEnabled(true) is required before any touch is handled.
 */
package ui.scroll;

import androidx.core.view.ViewCompat;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public abstract class AutoScroller implements View.OnTouchListener {
    /**
     * Used as the default activationDelay, so a plain tap ends before auto-scroll can begin.
     */
    public static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    /**
     * When true, onTouch returns scrolling, so events are consumed while a scroll runs.
     */
    public boolean consumeTouch;
    public int activationDelay;
    /**
     * Set by the first startScroll of a gesture and cleared by each down event, so the activation
     * delay applies once per gesture.
     */
    public boolean delayStarted;
    public int edgeType;
    public boolean enabled;
    /**
     * Set by startScroll and cleared when the runnable calls scroller.start(). While it is set,
     * finishScroll only clears scrolling, because no ramp exists yet to release.
     */
    public boolean needsReset;
    public boolean scrolling;
    /**
     * Armed on down, and spent by the runnable to send one synthetic cancel to the target.
     */
    public boolean sendCancel;
    public Runnable pendingRunnable;
    public final View target;
    public final ScrollerState scroller = new ScrollerState();
    public final Interpolator interpolator = new AccelerateInterpolator();
    /**
     * Each of these arrays is indexed 0 for x and 1 for y.
     */
    public float[] activationEdge = new float[]{0.0F, 0.0F};
    public float[] maxEdges = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
    public float[] relativeVelocity = new float[]{0.0F, 0.0F};
    public float[] minVelocity = new float[]{0.0F, 0.0F};
    /**
     * The velocity setters divide by 1000, so speeds are stored in pixels per millisecond.
     */
    public float[] maxVelocity = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};

    /**
     * Example at density 2: max speed (int)(3150.5) = 3150 px/s, stored as 3.15 px/ms, and min
     * speed 630 px/s, stored as 0.63 px/ms. The activation band is 20% of the view size and the
     * ramps take 500 ms each way.
     */
    public AutoScroller(View target) {
        this.target = target;
        Resources r = Resources.getSystem();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float density = metrics.density;
        int largeVelocity = (int)(1575.0F * density + 0.5F);
        this.setMaxVelocity(largeVelocity, largeVelocity);
        int smallVelocity = (int)(315.0F * density + 0.5F);
        this.setMinVelocity(smallVelocity, smallVelocity);
        this.setEdgeType(1);
        this.setMaxEdges(Float.MAX_VALUE, Float.MAX_VALUE);
        this.setActivationEdge(0.2F, 0.2F);
        this.setRelativeVelocity(1.0F, 1.0F);
        this.setActivationDelay(TAP_TIMEOUT);
        this.setUpDuration(500);
        this.setDownDuration(500);
    }

    public static float clampFloat(float value, float min, float max) {
        // The max bound is checked first, so when min is greater than max the result is max.
        return value > max ? max : (value < min ? min : value);
    }

    public static int clampInt(int value, int min, int max) {
        return value > max ? max : (value < min ? min : value);
    }

    public abstract boolean canScrollHorizontally(int direction);

    public abstract boolean canScrollVertically(int direction);

    public abstract void onScrollBy(int dx, int dy);

    public void cancelTouch() {
        // Builds a synthetic cancel event at the current time. It is recycled afterwards
        // because obtain draws from a shared pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
        this.target.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Worked example: position 50 with a 1000 px view gives a 200 px band and an edge velocity of
     * -0.5625. Multiplying by relativeVelocity 0.001 and a 1000 px target gives 0.5625 px/ms,
     * which is clamped up to min 0.63, so the result is -0.63 (scroll toward the start). The clamp
     * is applied to the magnitude and the sign is kept.
     */
    public final float computeAxisVelocity(int axis, float position, float size, float boundarySize) {
        float edgeValue = this.activationEdge[axis];
        float maxEdge = this.maxEdges[axis];
        float edgeVelocity = this.computeEdgeVelocity(edgeValue, size, maxEdge, position);
        if (edgeVelocity == 0.0F) {
            return 0.0F;
        } else {
            float relative = this.relativeVelocity[axis];
            float min = this.minVelocity[axis];
            float max = this.maxVelocity[axis];
            float diff = relative * boundarySize;
            return edgeVelocity > 0.0F
                    ? clampFloat(edgeVelocity * diff, min, max)
                    : -clampFloat(-edgeVelocity * diff, min, max);
        }
    }

    /**
     * Returns a strength from 0 to 1 for distance into the band. For types 0 and 1 it falls
     * linearly from 1 at the edge to 0 at the band's inner side; a pointer outside the view gives
     * 1 only for type 1 while scrolling. Type 2 responds only outside the view and grows with
     * distance, so -100 against a 200 band gives 0.5. Any other type gives 0.
     */
    public final float computeEdgeValue(float position, float edge) {
        if (edge == 0.0F) {
            return 0.0F;
        } else if (this.edgeType != 0 && this.edgeType != 1) {
            return this.edgeType == 2 && position < 0.0F ? position / -edge : 0.0F;
        } else if (position < edge) {
            return position >= 0.0F ? 1.0F - position / edge : (this.scrolling && this.edgeType == 1 ? 1.0F : 0.0F);
        } else {
            return 0.0F;
        }
    }

    /**
     * The band is activationEdge * size, capped by maxEdge. The far-edge strength minus the
     * near-edge strength gives a sign: positive near the end, negative near the start. Its
     * magnitude passes through the accelerate curve (t squared), so 0.75 becomes 0.5625, and is
     * then limited to [-1, 1].
     */
    public final float computeEdgeVelocity(float activationEdge, float size, float maxEdge, float position) {
        float edge = clampFloat(activationEdge * size, 0.0F, maxEdge);
        float value1 = this.computeEdgeValue(position, edge);
        float value2 = this.computeEdgeValue(size - position, edge);
        float velocity = value2 - value1;
        if (velocity < 0.0F) {
            velocity = -this.interpolator.getInterpolation(-velocity);
        } else {
            if (!(velocity > 0.0F)) {
                return 0.0F;
            }

            velocity = this.interpolator.getInterpolation(velocity);
        }

        return clampFloat(velocity, -1.0F, 1.0F);
    }

    /**
     * Before the first frame has started the ramp, stopping is immediate. Otherwise release starts
     * the ramp-down, and the runnable clears scrolling once isFinished holds.
     */
    public final void finishScroll() {
        if (this.needsReset) {
            this.scrolling = false;
        } else {
            this.scroller.release();
        }
    }

    public AutoScroller setActivationDelay(int delay) {
        this.activationDelay = delay;
        return this;
    }

    public AutoScroller setEdgeType(int type) {
        this.edgeType = type;
        return this;
    }

    public AutoScroller setEnabled(boolean enabled) {
        // Only a true-to-false change ends a running scroll; re-enabling changes nothing else.
        if (this.enabled && !enabled) {
            this.finishScroll();
        }

        this.enabled = enabled;
        return this;
    }

    public AutoScroller setMaxEdges(float newX, float newY) {
        this.maxEdges[0] = newX;
        this.maxEdges[1] = newY;
        return this;
    }

    public AutoScroller setMaxVelocity(float newX, float newY) {
        this.maxVelocity[0] = newX / 1000.0F;
        this.maxVelocity[1] = newY / 1000.0F;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!this.enabled) {
            return false;
        } else {
            // Down and move recompute the target speed from the pointer position, and down also
            // rearms the cancel and the activation delay. Up and cancel finish the scroll.
            // Touches are consumed only when consumeTouch is set and a scroll is running.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                break;
                // A down event rearms both the synthetic cancel and the activation delay, then
                // falls through to the velocity update like a move.
                case MotionEvent.ACTION_DOWN: {
                    this.sendCancel = true;
                    this.delayStarted = false;
                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    this.finishScroll();
                }
                // Up and cancel keep the last target speed, so the ramp-down decelerates from the
                // current direction.
                return this.consumeTouch ? this.scrolling : false;
                default: {
                    return this.consumeTouch ? this.scrolling : false;
                }
            }
            // The band size comes from the listener's view, while the speed scale comes from the
            // target's size; the two views may differ.
            this.scroller.setTarget(
                this.computeAxisVelocity(0, event.getX(), view.getWidth(), this.target.getWidth()),
                this.computeAxisVelocity(1, event.getY(), view.getHeight(), this.target.getHeight())
            );
            // A start happens only when the target can scroll in the computed direction. A running
            // scroll just picks up the new target speed on its next frame.
            if (!this.scrolling && this.canScroll()) {
                this.startScroll();
            }

            return this.consumeTouch ? this.scrolling : false;
        }
    }

    public AutoScroller setMinVelocity(float newX, float newY) {
        this.minVelocity[0] = newX / 1000.0F;
        this.minVelocity[1] = newY / 1000.0F;
        return this;
    }

    public AutoScroller setDownDuration(int duration) {
        this.scroller.setRampDownDuration(duration);
        return this;
    }

    public AutoScroller setUpDuration(int duration) {
        this.scroller.setRampUpDuration(duration);
        return this;
    }

    public AutoScroller setActivationEdge(float newX, float newY) {
        this.activationEdge[0] = newX;
        this.activationEdge[1] = newY;
        return this;
    }

    public AutoScroller setRelativeVelocity(float newX, float newY) {
        // With 1.0 the speed is one target size per second before clamping, for example 1000 px/s
        // for a 1000 px target.
        this.relativeVelocity[0] = newX / 1000.0F;
        this.relativeVelocity[1] = newY / 1000.0F;
        return this;
    }

    public boolean canScroll() {
        int directionY = scroller.getDirectionY();
        int directionX = scroller.getDirectionX();
        // Directions come from the sign of the target speed, and an axis with zero speed is
        // skipped.
        return directionY != 0 && this.canScrollVertically(directionY) || directionX != 0 && this.canScrollHorizontally(directionX);
    }

    /**
     * One runnable is reused across gestures. needsReset makes it restart the ramp on its next
     * run.
     */
    public final void startScroll() {
        if (this.pendingRunnable == null) {
            this.pendingRunnable = new ScrollRunnable();
        }

        this.scrolling = true;
        this.needsReset = true;
        // Only the first start in a gesture waits activationDelay. Later starts run at once until
        // a down event clears delayStarted.
        if (this.delayStarted || this.activationDelay <= 0) {
            this.pendingRunnable.run();
        } else {
            ViewCompat.postOnAnimationDelayed(this.target, this.pendingRunnable, this.activationDelay);
        }

        this.delayStarted = true;
    }

    /**
     * Holds the speed ramp. During ramp-up the time factor rises from 0 to 0.5, and parabolic maps
     * that to a multiplier from 0 to 1. After release the factor goes from 1 - easeFactor to 1, so
     * the multiplier falls back to 0 with no jump.
     */
    public static class ScrollerState {
        public int deltaX = 0;
        public int deltaY = 0;
        public long releaseTime;
        public int rampDownDuration;
        public int effectiveDuration;
        public int rampUpDuration;
        public long startTime = Long.MIN_VALUE;
        public float targetX;
        public float targetY;
        public float easeFactor;
        public long lastUpdateTime = 0L;

        public ScrollerState() {
            this.releaseTime = -1L;
        }

        /**
         * The delta is elapsed milliseconds × ramp multiplier × target speed. For example, 16 ms ×
         * 1 × -0.63 truncates to -10 px. A lastUpdateTime of 0 means start() was never called.
         */
        public void computeScrollDelta() {
            if (this.lastUpdateTime == 0L) {
                throw new RuntimeException("Cannot compute scroll delta before calling start()");
            } else {
                long current = AnimationUtils.currentAnimationTimeMillis();
                float timeFactor = this.computeTimeFactor(current);
                float value = this.parabolic(timeFactor);
                long delta = current - this.lastUpdateTime;
                this.lastUpdateTime = current;
                float diff = (float)delta * value;
                this.deltaX = (int)(diff * this.targetX);
                this.deltaY = (int)(diff * this.targetY);
            }
        }

        public int getDeltaX() {
            return this.deltaX;
        }

        public int getDeltaY() {
            return this.deltaY;
        }

        public int getDirectionX() {
            // For a zero target, 0/0 is NaN and the int cast gives 0, which canScroll treats as no
            // direction.
            float x = this.targetX;
            return (int)(x / Math.abs(x));
        }

        public int getDirectionY() {
            float y = this.targetY;
            return (int)(y / Math.abs(y));
        }

        public final float computeTimeFactor(long elapsed) {
            if (elapsed < this.startTime) {
                return 0.0F;
            } else if (this.releaseTime >= 0L && elapsed >= this.releaseTime) {
                // After release, t runs over effectiveDuration and the factor is offset by
                // easeFactor, so the ramp-down mirrors the speed reached at release.
                float t = AutoScroller.clampFloat((float)(elapsed - this.releaseTime) / (float)this.effectiveDuration, 0.0F, 1.0F);
                return 1.0F - this.easeFactor + this.easeFactor * t;
            } else {
                float t = AutoScroller.clampFloat((float)(elapsed - this.startTime) / (float)this.rampUpDuration, 0.0F, 1.0F);
                return t * 0.5F;
            }
        }

        public final float parabolic(float factor) {
            return -4.0F * factor * factor + 4.0F * factor;
        }

        public boolean isFinished() {
            // This is false until release has run, because releaseTime stays -1 during ramp-up.
            return this.releaseTime > 0L && AnimationUtils.currentAnimationTimeMillis() > this.releaseTime + (long)this.effectiveDuration;
        }

        public void release() {
            long current = AnimationUtils.currentAnimationTimeMillis();
            // Ramp-down lasts no longer than the scroll has run. For example, a release 200 ms
            // after start with a 500 ms limit gives 200 ms down and easeFactor 0.2.
            this.effectiveDuration = AutoScroller.clampInt((int)(current - this.startTime), 0, this.rampDownDuration);
            this.easeFactor = this.computeTimeFactor(current);
            this.releaseTime = current;
        }

        public void setRampDownDuration(int duration) {
            this.rampDownDuration = duration;
        }

        public void setRampUpDuration(int duration) {
            this.rampUpDuration = duration;
        }

        public void setTarget(float x, float y) {
            this.targetX = x;
            this.targetY = y;
        }

        public void start() {
            // Resets the start time, release time, update time and deltas, so a restarted scroll
            // ramps up from zero again.
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
            this.releaseTime = -1L;
            this.lastUpdateTime = this.startTime;
            this.easeFactor = 0.5F;
            this.deltaX = 0;
            this.deltaY = 0;
        }
    }

    /**
     * Runs on animation frames. It stops by clearing scrolling and not re-posting itself.
     */
    public class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            if (!scrolling) {
                return;
            }

            // The ramp starts on the first run, after any activation delay, so the delay does not
            // use up the ramp-up time.
            if (needsReset) {
                needsReset = false;
                scroller.start();
            }

            if (!scroller.isFinished() && canScroll()) {
                if (sendCancel) {
                    sendCancel = false;
                    // The target receives one synthetic cancel before its first scrolled frame in
                    // each gesture.
                    cancelTouch();
                }

                scroller.computeScrollDelta();
                int dx = scroller.getDeltaX();
                int dy = scroller.getDeltaY();
                onScrollBy(dx, dy);
                // Re-posts itself for the next animation frame for as long as scrolling continues.
                ViewCompat.postOnAnimation(target, this);
            } else {
                // Clearing scrolling lets the next down or move start a new scroll through
                // startScroll.
                scrolling = false;
            }
        }
    }
}

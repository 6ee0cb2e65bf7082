/*
 * Draws timeline cards as a RecyclerView decoration. Each TimelineItem becomes a rounded card with
 * an animated icon and an optional label pill. Each card sits above or below the RecyclerView's
 * first child and is shifted sideways by its position relative to that child's adapter position.
 * setItems stores the items, hooks a scroll listener once and starts a repeating ValueAnimator
 * whose phase drives the icon's bobbing and the glints in its dots. Each animation frame and each
 * setItems call invalidates the decorations so onDraw runs again, and the animation stops while
 * the list scrolls, while items are empty or after detachRecyclerView.
 */
package app.timeline;

import com.pelnevo.forum.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TimelineDecoration extends RecyclerView.ItemDecoration {
    /**
     * position is in adapter-position units and may be fractional. side 0 draws above the
     * reference row and any other value draws below it. kind picks the icon and label colors in
     * drawItem.
     */
    public static class TimelineItem {
        public final float position;
        public final int side;
        public final String label;
        public final int kind;

        public TimelineItem(float position, int side, String label, int kind) {
            this.position = position;
            this.side = side;
            this.label = label;
            this.kind = kind;
        }
    }

    public final List<TimelineItem> items = new ArrayList<>();
    /**
     * The paints and the rect are created once and reused on every draw. drawItem and
     * drawIndicator reset colors and bounds before each shape, so nothing is allocated per frame.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public final float density;
    public final float defaultWidth;
    public final float itemHeight;
    public final float cornerRadius;
    public final float iconSize;
    public final float pillHeight;
    public final float gap;
    public final float padding;
    public final int colorDefault;
    public final int colorStart;
    public final int colorEnd;

    public RecyclerView recyclerView;
    public ValueAnimator animator;
    /**
     * Animation progress from 0 to 1, stored on every animator frame and read by drawIndicator.
     */
    public float phase;
    /**
     * Set once a scroll listener has been added and never cleared, so later calls add no second
     * listener.
     */
    public boolean listening;

    public TimelineDecoration(Context context) {
        // Sizes are converted from dp to pixels once here, using the screen density.
        density = context.getResources().getDisplayMetrics().density;
        defaultWidth = dp(80f);
        itemHeight = dp(42f);
        cornerRadius = dp(12f);
        iconSize = dp(26f);
        pillHeight = dp(15f);
        gap = dp(2f);
        padding = dp(5f);
        colorDefault = ContextCompat.getColor(context, R.color.colorDefault);
        colorStart = ContextCompat.getColor(context, R.color.colorStart);
        colorEnd = ContextCompat.getColor(context, R.color.colorEnd);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xffffffff);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1f));
        strokePaint.setColor(0xffe3e7ee);

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(0x26000000);

        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(0xffffffff);

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(0xff2b3444);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xffffffff);

        // Text size is given in sp, so it follows the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f, context.getResources().getDisplayMetrics()));
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Replaces the item list, and a null list clears it. A non-null view becomes the target for
     * invalidation and animation; passing null keeps the previous one.
     */
    public void setItems(List<TimelineItem> newItems, RecyclerView view) {
        items.clear();
        if (newItems != null)
            items.addAll(newItems);
        if (view != null) {
            recyclerView = view;
            attachScrollListener(view);
        }
        if (items.isEmpty()) {
            stopAnimation();
        } else {
            startAnimation();
        }
        if (recyclerView != null)
            recyclerView.invalidateItemDecorations();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (items.isEmpty() || parent.getChildCount() == 0)
            return;

        // The first child serves as the reference column, and the other items are placed relative
        // to its adapter position. A child without a valid adapter position, such as one being
        // removed, skips drawing.
        View selected = parent.getChildAt(0);
        int selectedPosition = parent.getChildAdapterPosition(selected);
        if (selectedPosition < 0)
            return;

        View indicator = selected.findViewById(R.id.timeIndicator);
        // The vertical anchor is the center of the timeIndicator view, measured from the child's
        // top through offsetTop. When the child has no such view, half the child's height is used.
        float dotY = indicator == null ? selected.getHeight() / 2f : offsetTop(indicator, selected) + indicator.getHeight() / 2f;
        float width = selected.getWidth() > 0 ? selected.getWidth() : defaultWidth;
        float originX = selected.getLeft() + width / 2f;
        // Height of a card plus the gap and the label pill, so a card drawn above the anchor
        // leaves room for its pill. With density 1 this is 2+42+15 = 59.
        float cardOffset = gap + itemHeight + pillHeight;

        for (TimelineItem item : items) {
            // Example with density 1, child left 0 and width 80: originX is 40, and an item at
            // position 2.5 with reference position 1 lands at 40 + 1.5*80 = 160.
            float centerX = originX + (item.position - selectedPosition) * width;
            // Above the anchor with density 1: the card runs from dotY-64 to dotY-22 and its pill
            // ends at dotY-5, one padding above the anchor. Below the anchor, the card starts one
            // padding beneath it.
            float top = item.side == 0 ? dotY - padding - cardOffset : dotY + padding;
            drawItem(canvas, centerX, top, item);
        }
    }

    /**
     * Drops the view reference so startAnimation returns early; the scroll listener stays
     * registered.
     */
    public void detachRecyclerView() {
        stopAnimation();
        recyclerView = null;
    }

    public final void attachScrollListener(RecyclerView view) {
        if (listening)
            return;
        listening = true;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Animates only once scrolling has settled; dragging or settling cancels it, so no
                // extra invalidations happen while the list moves.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    startAnimation();
                } else {
                    stopAnimation();
                }
            }
        });
    }

    public final void startAnimation() {
        if (recyclerView == null || items.isEmpty())
            return;
        // The animator is created once and reused. It loops linearly from 0 to 1 every 1100 ms,
        // and each frame stores phase and invalidates the decorations.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1100L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                phase = (Float) animation.getAnimatedValue();
                if (recyclerView != null)
                    recyclerView.invalidateItemDecorations();
            });
        }
        // Repeated calls from setItems and the scroll listener do not restart a cycle that is
        // already running.
        if (!animator.isRunning())
            animator.start();
    }

    public final void stopAnimation() {
        // Canceling leaves phase at its last value, so the icon freezes where it was.
        if (animator != null && animator.isRunning())
            animator.cancel();
    }

    public final void drawItem(Canvas canvas, float centerX, float cardTop, TimelineItem item) {
        float dotY = cardTop + itemHeight / 2f;

        // The shadow is the card's rounded rect shifted down 2dp and drawn first, so the card
        // covers all of it but its lower edge.
        rect.set(centerX - itemHeight / 2f, cardTop + dp(2f), centerX + itemHeight / 2f, cardTop + itemHeight + dp(2f));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint);

        // The card is square, itemHeight on each side and centered on centerX; it gets a fill and
        // then a 1dp border stroke.
        rect.set(centerX - itemHeight / 2f, cardTop, centerX + itemHeight / 2f, cardTop + itemHeight);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

        // The icon uses the end color for kind 2 and the default color otherwise.
        drawIndicator(canvas, centerX, dotY, item.kind == 2 ? colorEnd : colorDefault);

        String label = item.label == null ? "" : item.label;
        if (!label.isEmpty()) {
            // Label color is the start color for kind 0, the end color for kind 2 and the default
            // color otherwise.
            int labelColor = item.kind == 0 ? colorStart : (item.kind == 2 ? colorEnd : colorDefault);
            float labelWidth = textPaint.measureText(label) + dp(10f);
            float pillTop = cardTop + itemHeight + gap;
            rect.set(centerX - labelWidth / 2f, pillTop, centerX + labelWidth / 2f, pillTop + pillHeight);
            // The pill fill keeps the label color's RGB and replaces its alpha byte with 0x29, so
            // the pill is a faint tint behind the text.
            pillPaint.setColor((0x29000000) | (labelColor & 0x00ffffff));
            canvas.drawRoundRect(rect, pillHeight / 2f, pillHeight / 2f, pillPaint);
            textPaint.setColor(labelColor);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent centers the glyphs
            // vertically in the pill.
            float baseline = pillTop + pillHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(label, centerX, baseline, textPaint);
        }
    }

    public final void drawIndicator(Canvas canvas, float centerX, float centerY, int color) {
        // bobbing swings up to 0.9dp each way once per animation cycle.
        float bobbing = (float) Math.sin(phase * Math.PI * 2.0) * dp(0.9f);
        // Example with density 1: iconSize 26, body height 16.12 and bar width 20.28. The white
        // bar runs from 14% of the body height down to the body's middle.
        float meterHeight = iconSize * 0.62f;
        float iconLeft = centerX - iconSize / 2f;
        float iconTop = centerY - meterHeight / 2f - dp(1.2f) + bobbing;
        float barBottom = iconTop + meterHeight * 0.5f;
        float barWidth = iconSize * 0.78f;

        iconPaint.setColor(color);

        rect.set(iconLeft, iconTop, iconLeft + iconSize, iconTop + meterHeight);
        canvas.drawRoundRect(rect, dp(3f), dp(3f), iconPaint);

        float barLeft = iconLeft + (iconSize - barWidth) / 2f;
        float barTop = iconTop + meterHeight * 0.14f;
        rect.set(barLeft, barTop, barLeft + barWidth, barBottom);
        canvas.drawRoundRect(rect, dp(1.2f), dp(1.2f), linePaint);

        iconPaint.setColor(color);
        float tickWidth = dp(1.2f);
        // Two ticks sit at one third and two thirds across the bar and are painted in the icon
        // color.
        float firstTickLeft = barLeft + barWidth * 0.33f;
        rect.set(firstTickLeft, barTop, firstTickLeft + tickWidth, barBottom);
        canvas.drawRect(rect, iconPaint);
        float secondTickLeft = barLeft + barWidth * 0.66f;
        rect.set(secondTickLeft, barTop, secondTickLeft + tickWidth, barBottom);
        canvas.drawRect(rect, iconPaint);

        float radius = dp(2.6f);
        // The glint angle makes two full turns per animation cycle.
        double angle = phase * Math.PI * 4.0;
        float bottomY = iconTop + meterHeight;
        // The dots sit at 26% and 74% of the icon width, centered on the body's bottom edge.
        drawDots(canvas, iconLeft + iconSize * 0.26f, bottomY, radius, angle);
        drawDots(canvas, iconLeft + iconSize * 0.74f, bottomY, radius, angle);
    }

    /**
     * Draws a dark circle with a small white glint of 30% of its radius, placed 40% of the radius
     * from the center in the direction of angle.
     */
    public final void drawDots(Canvas canvas, float centerX, float centerY, float radius, double angle) {
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        float glintRadius = radius * 0.3f;
        float glintX = centerX + (float) Math.cos(angle) * radius * 0.4f;
        float glintY = centerY + (float) Math.sin(angle) * radius * 0.4f;
        canvas.drawCircle(glintX, glintY, glintRadius, dotPaint);
    }

    /**
     * Adds up getTop from child through each parent until ancestor, giving child's top in
     * ancestor's coordinates. Expects child to sit inside ancestor.
     */
    public static float offsetTop(View child, View ancestor) {
        float offset = child.getTop();
        ViewGroup parent = (ViewGroup) child.getParent();
        while (parent != null && parent != ancestor) {
            offset += parent.getTop();
            parent = (ViewGroup) parent.getParent();
        }
        return offset;
    }

    /**
     * Converts dp to pixels; for example, density 2 turns dp(42) into 84.
     */
    public final float dp(float value) {
        return value * density;
    }
}

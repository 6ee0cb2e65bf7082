/*
 * Implements swipe-to-reveal for a list row. The second child slides left over the first and
 * uncovers an action area in it. A ViewDragHelper, created once the view is attached, captures
 * only the front child, clamps it between the reveal width and zero, and on release settles it
 * fully open or closed. isOpen tracks the resting state, and a listener hears open/close changes
 * from drags. A touch-down on an open row closes it.
 */
package com.pelnevo.forum.ui;

import androidx.customview.widget.ViewDragHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 自定义滑动删除 Layout
 * 向左滑动后露出背景视图中的 behind_remove
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Null until onAttachedToWindow finds a front view; every touch method returns false while it
     * is null.
     */
    public ViewDragHelper dragHelper;
    public View frontView;      // 前景 (子View[1])
    public View backView;       // 背景 (子View[0])
    public View behindRemoveView;
    public boolean isOpen = false;
    /**
     * Recomputed on each clamp and release, so changes in layout size take effect during the next
     * drag.
     */
    public int revealWidth = 0;
    public int touchSlop;

    public SwipeListener swipeListener;

    public interface SwipeListener {
        void onSwipeOpened(SwipeLayout layout);
        void onSwipeClosed(SwipeLayout layout);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Child order matters: index 0 is the background layer and index 1 is the draggable
        // foreground. With fewer than two children nothing can be swiped.
        if (getChildCount() >= 2) {
            backView = getChildAt(0);
            frontView = getChildAt(1);
        }

        // 获取删除按钮视图
        if (backView != null) {
            // Looks up the id by name at runtime; 0 means no such id exists, and the reveal then
            // falls back to the whole back view.
            int removeId = getResources().getIdentifier("behind_remove", "id", getContext().getPackageName());
            if (removeId != 0) {
                behindRemoveView = backView.findViewById(removeId);
            }
        }
    }

    /**
     * With the remove view, the result is its width plus 16 dp; for a 200 px view at density 3
     * that is 200 + 48 = 248. Without it, the back view's full width is used. The measured width
     * is the fallback before layout.
     */
    private int measureRevealWidth() {
        int paddingPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics());
        if (behindRemoveView != null) {
            int width = behindRemoveView.getWidth();
            if (width <= 0) {
                width = behindRemoveView.getMeasuredWidth();
            }
            if (width > 0) {
                return width + paddingPx;
            }
        }
        int width = backView != null ? backView.getWidth() : 0;
        if (width <= 0 && backView != null) {
            width = backView.getMeasuredWidth();
        }
        return width;
    }

    private void createDragHelper() {
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == frontView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                if (child != frontView) return 0;
                // 只允许向左滑 (负值)，最大滑动量 = 露出宽度
                revealWidth = measureRevealWidth();
                // Keeps left within [-revealWidth, 0]; with a 248 px reveal, -300 becomes -248 and
                // +20 becomes 0.
                return Math.max(-revealWidth, Math.min(0, left));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                if (child == frontView) {
                    return measureRevealWidth();
                }
                return 0;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                if (releasedChild != frontView) return;

                // Determine final position
                revealWidth = measureRevealWidth();
                // Closes when the row is released less than halfway open. With a 248 px reveal the
                // threshold is 124: left -100 closes and -150 opens. A fling faster than 200 px/s
                // overrides the position in either direction.
                int threshold = revealWidth / 2;
                int currentLeft = frontView.getLeft();

                int targetLeft;
                if (xvel < -200) {
                    // Fast swipe left, fully open
                    targetLeft = -revealWidth;
                } else if (xvel > 200 || currentLeft >= -threshold) {
                    // Fast swipe right or not past threshold, close
                    targetLeft = 0;
                } else {
                    // Dragged past threshold, open
                    targetLeft = -revealWidth;
                }

                dragHelper.settleCapturedViewAt(targetLeft, frontView.getTop());
                invalidate();

                // The listener fires only when the resting state actually changes.
                boolean newOpen = (targetLeft == -revealWidth);
                if (newOpen != isOpen) {
                    isOpen = newOpen;
                    if (swipeListener != null) {
                        if (isOpen) swipeListener.onSwipeOpened(SwipeLayout.this);
                        else swipeListener.onSwipeClosed(SwipeLayout.this);
                    }
                }
            }
        });
    }

    @Override
    public void computeScroll() {
        // Moves the settle animation started by settleCapturedViewAt or smoothSlideViewTo one step
        // per frame until it finishes.
        if (dragHelper != null && dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragHelper == null) return false;
        if (dragHelper.shouldInterceptTouchEvent(ev)) {
            return true;
        }
        // If already open, close on touch down
        if (isOpen && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            close();
            return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragHelper == null) return false;

        dragHelper.processTouchEvent(event);
        // Always consumes the event so that the drag helper keeps receiving the move and up events
        // of the gesture.
        return true;
    }

    /**
     * 关闭滑动（回到原位）
     */
    public void close() {
        // Sets isOpen directly, so the close listener is not notified for this programmatic close.
        if (frontView != null && dragHelper != null) {
            dragHelper.smoothSlideViewTo(frontView, 0, frontView.getTop());
            isOpen = false;
            invalidate();
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOnSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created here and not in the constructor because the children, and so frontView, exist
        // only after inflation.
        if (dragHelper == null && frontView != null) {
            createDragHelper();
        }
    }
}

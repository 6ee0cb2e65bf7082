/*
 * Robolectric tests for the timeline UI: TagStyler's label text, colour and padding, and
 * TimelineDecoration's drawing over a horizontal RecyclerView. The decoration test lays the list
 * out by hand at fixed sizes, records canvas calls through RecordingCanvas, and checks card
 * rectangles against geometry computed from the decoration's own fields.
 */
package app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tagStylerStylesALabel() {
        TextView label = new TextView(activity);
        // The label is trimmed and gets a suffix, white text, a background and left padding.
        TagStyler.styleTag(label, " 12 ");
        assertEquals("12路", label.getText().toString());
        assertEquals(0xffffffff, label.getCurrentTextColor());
        assertNotNull(label.getBackground());
        assertTrue(label.getPaddingLeft() > 0);
        // colorFor trims too, so padded and plain labels share a colour, and null and empty share
        // one.
        assertEquals(TagStyler.colorFor("12"), TagStyler.colorFor(" 12 "));
        assertEquals(TagStyler.colorFor(null), TagStyler.colorFor(""));
        // The A and the trailing suffix are removed from 12A路, leaving 12.
        assertEquals("12", TagStyler.removeRedundantSuffix("A", "12A路"));
        assertEquals("", TagStyler.normalizeLabel("  "));
        // A null view is ignored without throwing.
        TagStyler.styleTag(null, "x");
    }

    /** Records the round rects and texts drawn. */
    static class RecordingCanvas extends Canvas {
        final List<RectF> rects = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            // Copies the rect so later changes to the passed object cannot alter what was
            // recorded.
            rects.add(new RectF(rect));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    @Test
    public void decorationDrawsCardsAroundTheIndicatorRow() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FrameLayout item = new FrameLayout(activity);
                // Each item is 80 px wide and 200 px high, so ten items span 800 px and fill the
                // list.
                item.setLayoutParams(new RecyclerView.LayoutParams(80, 200));
                View indicator = new View(activity);
                indicator.setId(R.id.timeIndicator);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(10, 10);
                // The indicator is 10 px square with a 50 px top margin, so its centre sits at y
                // 55.
                lp.topMargin = 50;
                item.addView(indicator, lp);
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(800, 400));
        // Measuring and laying out by hand places the child views without waiting for a layout
        // pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 400);

        TimelineDecoration deco = new TimelineDecoration(activity);
        assertEquals(ContextCompat.getColor(activity, R.color.colorEnd), deco.colorEnd);
        list.addItemDecoration(deco);
        RecordingCanvas empty = new RecordingCanvas();
        // With no items set, onDraw draws no rects.
        deco.onDraw(empty, list, new RecyclerView.State());
        assertTrue(empty.rects.isEmpty());                 // no items, nothing drawn

        // From the rects checked below, the first value is an item position (2.5 centres a card at
        // 40 + 2.5 × 80 = 240 px) and the second picks the side: 0 above the indicator row, 1
        // below.
        deco.setItems(Arrays.asList(new TimelineDecoration.TimelineItem(2.5f, 0, "起点", 0),
                new TimelineDecoration.TimelineItem(4f, 1, null, 2)), list);
        // setItems starts listening and runs the animator.
        assertTrue(deco.listening);
        assertTrue(deco.animator.isRunning());
        RecordingCanvas canvas = new RecordingCanvas();
        deco.onDraw(canvas, list, new RecyclerView.State());

        // Indicator centre: the 50 px margin plus half its 10 px height.
        float dotY = 50 + 5;
        float half = deco.itemHeight / 2f;
        // Top of a card above the row: padding away from the dot, plus room for the gap, the card
        // and the pill.
        float above = dotY - deco.padding - (deco.gap + deco.itemHeight + deco.pillHeight);
        float below = dotY + deco.padding;
        assertTrue(canvas.rects.contains(new RectF(40 + 2.5f * 80 - half, above, 40 + 2.5f * 80 + half, above + deco.itemHeight)));
        assertTrue(canvas.rects.contains(new RectF(40 + 4 * 80 - half, below, 40 + 4 * 80 + half, below + deco.itemHeight)));
        // Only the item with a label draws text; the null label draws none.
        assertEquals(Arrays.asList("起点"), canvas.texts);

        // Clearing the items stops the animator.
        deco.setItems(null, null);
        assertFalse(deco.animator.isRunning());
        deco.detachRecyclerView();
    }
}

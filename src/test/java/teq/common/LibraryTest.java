/*
 * Robolectric tests, at hdpi density, for Lib's helpers and the teq.common widgets. Each widget is
 * built in code, measured and laid out by hand, then driven by clicks or by motion events made in
 * Touch. Drag adds oversized content to a scroll view and swipes it along one axis. Listeners
 * record results in local lists and counters that the assertions read.
 */
package teq.common;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The teq.common library: Lib helpers and the widgets driven with clicks and motion events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class LibraryTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void libHelpers() throws Exception {
		assertEquals(15, Lib.GetPx(context, 10)); // density 1.5
		// Thousands are grouped with commas.
		assertEquals("1,234,567", Lib.FormatInt(1234567));
		HashSet<Integer> seen = new HashSet<Integer>();
		// Over 300 draws, Random(1) only ever gives 0, and Random(3) gives each of 0, 1 and 2 and
		// nothing else.
		for (int i = 0; i < 300; i++) {
			assertEquals(0, Lib.Random(1));
			seen.add(Lib.Random(3));
		}
		assertEquals("[0, 1, 2]", seen.toString());

		File dir = new File(context.getFilesDir(), "tree");
		new File(dir, "a/b").mkdirs();
		new File(dir, "a/b/f.txt").createNewFile();
		new File(dir, "g.txt").createNewFile();
		// Removes the folder with its nested files; a second call on the now missing folder
		// returns false.
		assertTrue(Lib.deleteDirectory(dir.getPath()));
		assertFalse(dir.exists());
		assertFalse(Lib.deleteDirectory(dir.getPath()));

		// Each row is x, y and the expected degrees, counted counter-clockwise from +x, so (1, 0)
		// gives 0 and not 360, the origin gives 0, and (0, -2) shows the length does not matter.
		float[][] angles = { { 0, 0, 0 }, { 1, 1, 45 }, { 0, 1, 90 }, { -1, 1, 135 }, { -1, 0, 180 }, { -1, -1, 225 }, { 0, -2, 270 }, { 1, -1, 315 }, { 1, 0, 0 } };
		for (float[] a : angles)
			assertEquals(a[0] + "," + a[1], a[2], Lib.GetDegree(a[0], a[1]), 0.001f);
	}

	/** Under the start command's graphics mode: read whole, or halved until it fits. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loadBitmapScalesDownToTheLimit() throws Exception {
		File file = new File(context.getFilesDir(), "b.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 40 x 30 image, 1200 pixels in all.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap whole = Lib.LoadBitmap(file.getPath(), 1200);
		assertEquals(40, whole.getWidth());
		// One pixel under the limit halves each side, to 20 x 15 = 300 pixels.
		Bitmap half = Lib.LoadBitmap(file.getPath(), 1199);
		assertEquals(20, half.getWidth());
		assertEquals(15, half.getHeight());
	}

	@Test
	public void iconSelectorReportsClickedIconAndDragsWithinItsRow() {
		HorizontalIconSelector sel = new HorizontalIconSelector(context);
		ArrayList<View> picked = new ArrayList<View>();
		sel.SetOnIconSelectedListener(picked::add);
		View[] icons = { new View(context), new View(context) };
		for (View icon : icons) {
			icon.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
			sel.addView(icon);
		}
		AbsoluteLayout parent = new AbsoluteLayout(context);
		parent.addView(sel);
		// Exact 300 x 50 measure and layout give the selector its size and position before any
		// touch.
		parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 300, 50);

		// A click on an icon reaches the listener with that icon's view.
		icons[1].performClick();
		assertEquals(1, picked.size());
		assertSame(icons[1], picked.get(0));

		// Down at x 100, then move to 130: the selector's left x goes from 0 by the same 30 px.
		Touch(sel, MotionEvent.ACTION_DOWN, 100, 10);
		Touch(sel, MotionEvent.ACTION_MOVE, 130, 10);
		assertEquals(30, ((AbsoluteLayout.LayoutParams) sel.getLayoutParams()).x);
		Touch(sel, MotionEvent.ACTION_MOVE, 1000, 10); // clamped: own width 300 - row width 80
		assertEquals(220, ((AbsoluteLayout.LayoutParams) sel.getLayoutParams()).x);
		Touch(sel, MotionEvent.ACTION_UP, 100, 10); // the lift does not move it
		assertEquals(220, ((AbsoluteLayout.LayoutParams) sel.getLayoutParams()).x);
		// laid out where it was left, the next drag goes on from there
		parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 300, 50);
		Touch(sel, MotionEvent.ACTION_DOWN, 100, 10);
		Touch(sel, MotionEvent.ACTION_MOVE, 80, 10);
		assertEquals(200, ((AbsoluteLayout.LayoutParams) sel.getLayoutParams()).x);
	}

	@Test
	public void tabHostKeepsOneTabSelected() {
		TabHandleHost host = new TabHandleHost(context);
		TabHandleView[] tabs = { new TabHandleView(context), new TabHandleView(context), new TabHandleView(context) };
		for (TabHandleView t : tabs)
			host.addView(t);
		// Clicks on tab 1, tab 2, tab 2 again and tab 0; after each, only the clicked tab is
		// selected, and clicking the selected one keeps it so.
		for (int click : new int[] { 1, 2, 2, 0 }) {
			tabs[click].performClick();
			for (int i = 0; i < tabs.length; i++)
				assertEquals(i == click, tabs[i].GetSelected());
		}
	}

	@Test
	public void scrollViewsScrollOnlyWhenEnabledAndReportToListeners() {
		int[] counts = new int[3]; // intercepted, after-scrolled, scroll changes
		TeqHorizontalScrollView h = new TeqHorizontalScrollView(context);
		// The listener counts the call and returns true.
		h.SetOnInterceptTouchListener((v, e) -> counts[0]++ >= 0);
		h.SetAfterScrolledListener(() -> counts[1]++);
		h.SetOnScrollChangedListener((l, t, ol, ot) -> counts[2]++);
		TeqVerticalScrollView v = new TeqVerticalScrollView(context);
		v.SetOnInterceptTouchListener((w, e) -> counts[0]++ >= 0);
		v.SetAfterScrolledListener(() -> counts[1]++);
		v.SetOnScrollChangedListener((l, t, ol, ot) -> counts[2]++);

		// Disabled, each swipe reaches only the intercept listener, once per view, and nothing
		// scrolls.
		h.ScrollEnabled = false;
		v.ScrollEnabled = false;
		Drag(h, true);
		Drag(v, false);
		assertArrayEquals(new int[] { 2, 0, 0 }, counts);
		assertEquals(0, h.getScrollX() + v.getScrollY());

		h.ScrollEnabled = true;
		v.ScrollEnabled = true;
		// Enabled, both views move, intercept is called once more per view, after-scrolled once
		// per swipe, and scroll changes at least once each.
		Drag(h, true);
		Drag(v, false);
		assertTrue(h.getScrollX() > 0 && v.getScrollY() > 0);
		assertEquals(4, counts[0]);
		assertEquals(2, counts[1]);
		assertTrue(counts[2] >= 2);
	}

	/** A finger drag from 90 to 10 along one axis over a 100 x 100 view with 500 px of content. */
	static void Drag(ViewGroup sv, boolean horizontal) {
		// Content of 500 px each way inside a 100 x 100 view leaves up to 400 px to scroll.
		View content = new View(sv.getContext());
		content.setMinimumWidth(500); // measured unbounded along the scroll axis
		content.setMinimumHeight(500);
		sv.removeAllViews();
		sv.addView(content);
		sv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		sv.layout(0, 0, 100, 100);
		// Down at 90, moves to 50 and then 10, lift at 10: 80 px of travel, with the other
		// coordinate held at 50.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 90 }, { MotionEvent.ACTION_MOVE, 50 }, { MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_UP, 10 } })
			Touch(sv, step[0], horizontal ? step[1] : 50, horizontal ? 50 : step[1]);
	}

	static void Touch(View v, int action, float x, float y) {
		// Down time and event time are 0 with no meta state; the event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}

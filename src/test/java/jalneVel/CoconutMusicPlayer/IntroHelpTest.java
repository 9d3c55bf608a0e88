/*
 * Drives the Intro and Help wizards through their own Previous, Next, Skip and Close buttons,
 * found by their text. At each step the tests check which image or text page shows and which
 * buttons are visible. The two helpers search the activity's decor view through Host.Find with a
 * predicate. image reads back the resource id that the shown drawable was created from, so each
 * step is compared against R.drawable ids. Host.Start runs before each test, ahead of any launch.
 */
package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Intro and Help: the wizards walked with their own buttons, within their step bounds. */
@RunWith(RobolectricTestRunner.class)
public class IntroHelpTest {

	@Before
	public void setUp() {
		Host.Start();
	}

	@Test
	public void introWalksFourImagesAndSkipBecomesCloseOnStep4() throws Exception {
		// The buttons are looked up once and reused for every step, so the test also shows that
		// the wizard keeps the same views and only changes their visibility and text.
		Intro a = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Intro.class));
		View prev = find(a, "Previous"), next = find(a, "Next");
		TextView skip = (TextView) find(a, "Skip");
		int[] images = { R.drawable.help01, R.drawable.help02, R.drawable.help03, R.drawable.help04 };
		for (int step = 1; step <= 4; step++) {
			assertEquals(images[step - 1], image(a));
			// Previous is hidden only on the first step and Next only on the last; step 1 expects
			// Previous hidden and Next shown.
			assertEquals(step > 1, prev.getVisibility() == View.VISIBLE);
			assertEquals(step < 4, next.getVisibility() == View.VISIBLE);
			assertEquals(step < 4 ? "Skip" : "Close", skip.getText().toString());
			// Next is not clicked on step 4 because it is hidden there.
			if (step < 4)
				next.performClick();
		}
		// Stepping back from step 4 turns Close back into Skip, and Skip finishes the activity
		// from a middle step too.
		prev.performClick();
		assertEquals(R.drawable.help03, image(a));
		assertEquals("Skip", skip.getText().toString());
		skip.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void helpWalksNineStepsWithTextPagesAboutAndBuy() throws Exception {
		Help a = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Help.class));
		View prev = find(a, "Previous"), next = find(a, "Next");
		// A 0 marks a step that shows a text page instead of an image, and texts holds that page's
		// heading at the same index; step 4 (index 3) expects a TextView starting "Music Sites\n".
		int[] images = { R.drawable.help01, R.drawable.help02, R.drawable.help03, 0, R.drawable.help04, R.drawable.help05, 0, R.drawable.help06, 0 };
		String[] texts = { null, null, null, "Music Sites", null, null, "Cache", null, "About" };
		for (int step = 1; step <= 9; step++) {
			// Text steps require a newline after the heading, so the view found must be a page
			// whose first line is the heading, not a button or label that merely starts with the
			// same words.
			if (images[step - 1] != 0)
				assertEquals(images[step - 1], image(a));
			else
				assertTrue(((TextView) find(a, texts[step - 1])).getText().toString().startsWith(texts[step - 1] + "\n"));
			assertEquals(step > 1, prev.getVisibility() == View.VISIBLE);
			assertEquals(step < 9, next.getVisibility() == View.VISIBLE);
			if (step < 9)
				next.performClick();
		}
		assertTrue(((TextView) find(a, "About")).getText().toString().contains("Version 1.0 (1) (Ad Supported)"));
		// One step back from step 9 lands on step 8, the help06 image.
		prev.performClick();
		assertEquals(R.drawable.help06, image(a));

		// Buy Full Version starts a VIEW intent rather than opening a screen of the app; the test
		// reads that intent from the shadow's queue of started activities.
		find(a, "Buy Full Version").performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jalneVel.CoconutMusicPlayer.Paid", store.getDataString());
		find(a, "Close").performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * The image is taken to be the first ImageView in the view tree, so a screen with another
	 * ImageView ahead of it would be misread.
	 */
	static int image(Activity a) {
		ImageView iv = (ImageView) Find(a.getWindow().getDecorView(), v -> v instanceof ImageView);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** The first view whose text starts with the given text. */
	static View find(Activity a, String text) {
		// Because the first match wins and matching is by prefix, a short text can hit an earlier
		// view whose text only begins the same way.
		return Find(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
	}
}

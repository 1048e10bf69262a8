/*
 * Robolectric tests for PresenterApp, the launcher activity with three tabs: home, library and
 * follow. Each tab button shows its own content view, sets the main label and switches the tab
 * icons between their on and off drawables. The tests also check the follow tab's Wifi hint and a
 * library that stays empty when no discussion list is downloaded.
 */
package com.ixnonia.android.presenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	/**
	 * Asserts that only shownView is visible and the other two views are GONE, and that each tab
	 * button's drawable came from the matching tabImages resource, given in the order home,
	 * library, follow.
	 */
	private static void assertShown(Activity app, String label, int shownView, int... tabImages) {
		assertEquals(label, ((TextView) app.findViewById(R.id.mainLabel)).getText().toString());
		int[] views = {R.id.homeview, R.id.libraryview, R.id.followview};
		int[] tabs = {R.id.homebutton, R.id.librarybutton, R.id.followbutton};
		for (int i = 0; i < 3; i++) {
			assertEquals(views[i] == shownView ? View.VISIBLE : View.GONE, app.findViewById(views[i]).getVisibility());
			assertEquals(tabImages[i], shadowOf(((ImageButton) app.findViewById(tabs[i])).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void launcherOpensOnHome() throws Exception {
		Activity app = launch();
		assertTrue(app instanceof PresenterApp);
		assertShown(app, "Pure Enjoyment", R.id.homeview, R.drawable.foot_home_on, R.drawable.foot_library_off, R.drawable.foot_follow_off);
	}

	@Test
	public void tabButtonsSwitchTheViews() throws Exception {
		Activity app = launch();
		app.findViewById(R.id.librarybutton).performClick();
		assertShown(app, "Library", R.id.libraryview, R.drawable.foot_home_off, R.drawable.foot_library_on, R.drawable.foot_follow_off);
		app.findViewById(R.id.followbutton).performClick();
		// The follow tab's Wifi text is only read after idle has run the work the click posted.
		idle();
		assertShown(app, "Follow", R.id.followview, R.drawable.foot_home_off, R.drawable.foot_library_off, R.drawable.foot_follow_on);
		assertTrue(((TextView) app.findViewById(R.id.txtWifiInstructions)).getText().toString().startsWith("You are not connected to a Wifi network"));
		app.findViewById(R.id.homebutton).performClick();
		assertShown(app, "Pure Enjoyment", R.id.homeview, R.drawable.foot_home_on, R.drawable.foot_library_off, R.drawable.foot_follow_off);
	}

	@Test
	public void withoutADiscussionListTheLibraryStaysEmpty() throws Exception {
		// With the network switched off, no discussion list file is written and the cover flow
		// holds zero items, yet the library tab still opens.
		network(false, false);
		PresenterApp app = (PresenterApp) launch();
		app.findViewById(R.id.librarybutton).performClick();
		idle();
		assertFalse(new File(app.getFilesDir(), "discussionlist.xml").exists());
		assertEquals(0, app.mCoverFlow.getCount());
		assertEquals("Library", ((TextView) app.findViewById(R.id.mainLabel)).getText().toString());
	}
}

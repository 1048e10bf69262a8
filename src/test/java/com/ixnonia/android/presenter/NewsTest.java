/*
 * Tests the three news buttons, the news list each one opens, the About button and BrowserScreen.
 * Online, a news item or About passes a link to BrowserScreen in the "htmlText" extra; offline,
 * the item's description or a short HTML page is passed instead. BrowserScreen treats that extra
 * as a keyword for a bundled page, as a URL to load, or as HTML to show.
 */
package com.ixnonia.android.presenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestSupport {

	private static NewsListing openNews(PresenterApp app, int button) {
		app.findViewById(button).performClick();
		return follow(app, NewsListing.class);
	}

	/**
	 * The WebView's shadow records what was loaded, either a URL or data with a base URL.
	 */
	private static ShadowWebView browserFor(String htmlText) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserScreen.class).putExtra("htmlText", htmlText);
		BrowserScreen browser = start(BrowserScreen.class, intent);
		return shadowOf((WebView) browser.findViewById(R.id.webview));
	}

	@Test
	public void newsButtonsListTheirFeedsItems() throws Exception {
		PresenterApp app = launchWithLibrary();
		int[] buttons = {R.id.news1, R.id.news2, R.id.news3};
		// Each button's list is checked for its feed's label, two items, and the title of the
		// first item.
		String[] labels = {"Discussion Presenter News", "Pure Enjoyment News", "B&H News"};
		String[] firstTitles = {"Presenter now follows on tablets", "Book club picks for spring", "Summer catalogue"};
		for (int i = 0; i < 3; i++) {
			NewsListing news = openNews(app, buttons[i]);
			ListView items = news.getListView();
			assertEquals(labels[i], ((TextView) news.findViewById(R.id.mainlabel)).getText().toString());
			assertEquals(2, items.getCount());
			assertEquals(firstTitles[i], items.getAdapter().getItem(0));
		}
	}

	@Test
	public void aFeedNotDownloadedGivesAnEmptyList() throws Exception {
		// The app starts offline without waiting for downloads, so this feed is never downloaded
		// and the list is empty.
		network(false, false);
		NewsListing news = openNews((PresenterApp) launch(), R.id.news2);
		assertEquals(0, news.getListView().getCount());
	}

	@Test
	public void newsItemOpensItsLinkOnlineAndItsDescriptionOffline() throws Exception {
		NewsListing news = openNews(launchWithLibrary(), R.id.news1);
		shadowOf(news.getListView()).performItemClick(1);
		// Online, the item's link is passed as htmlText.
		assertEquals("http://blog.publisher.example/loyal-love", shadowOf(news).getNextStartedActivity().getStringExtra("htmlText"));
		// Going offline in the same screen makes the next tap pass the item's description wrapped
		// in a minimal HTML page.
		network(false, false);
		shadowOf(news.getListView()).performItemClick(1);
		assertEquals("<html><body>A five-week study of Ruth is in the Library.</body></html>",
				shadowOf(news).getNextStartedActivity().getStringExtra("htmlText"));
	}

	@Test
	public void aboutOpensThePublishersPageOnlineAndAShortPageOffline() throws Exception {
		PresenterApp app = (PresenterApp) launch();
		app.findViewById(R.id.about).performClick();
		Intent online = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserScreen.class.getName(), online.getComponent().getClassName());
		assertEquals("http://www.publisher.example/DiscussionPresenter", online.getStringExtra("htmlText"));
		network(false, false);
		app.findViewById(R.id.about).performClick();
		assertEquals("<html><body>About Pure Enjoyment</body></html>", shadowOf(app).getNextStartedActivity().getStringExtra("htmlText"));
	}

	@Test
	public void browserShowsWhatItIsGiven() throws Exception {
		// "about" loads HTML data, and "weights" loads a bundled asset by file URL. A URL is
		// loaded as given, and any other text is shown as HTML data.
		assertTrue(browserFor("about").getLastLoadDataWithBaseURL().data.contains("Welcome to BibleScope!"));
		assertEquals("http://blog.publisher.example/loyal-love", browserFor("http://blog.publisher.example/loyal-love").getLastLoadedUrl());
		assertEquals("file:///android_asset/weights-measures.html", browserFor("weights").getLastLoadedUrl());
		// The asset really exists in the app's assets and contains the expected text.
		assertTrue(new String(RuntimeEnvironment.getApplication().getAssets().open("weights-measures.html").readAllBytes()).contains("Cubit"));
		assertEquals("<html><body>Store hours</body></html>", browserFor("<html><body>Store hours</body></html>").getLastLoadDataWithBaseURL().data);
	}
}

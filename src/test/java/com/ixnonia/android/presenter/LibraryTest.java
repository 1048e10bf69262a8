/*
 * Tests the Library tab: start-up downloads of the list, feeds and covers, sorting of the cover
 * strip, and downloading and unzipping a discussion when its cover is tapped. It also covers
 * cancelled and broken downloads, covers that are empty or missing, and the long-press menu. Each
 * test starts from launchWithLibrary, so the three covers and the start-up downloads are already
 * in place. interruptedDownload points the http.proxyPort property at a local socket that stalls
 * each response after one kilobyte, which lets a test act while a download is under way.
 */
package com.ixnonia.android.presenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTestSupport {
	/**
	 * Set afresh by startApp before each test.
	 */
	private PresenterApp app;

	@Before
	public void startApp() throws Exception {
		app = launchWithLibrary();
	}

	private List<String> covers() {
		List<String> titles = new ArrayList<String>();
		// Titles are read in strip order from mDiscussionList, so the check relies on that list
		// holding the discussions in the order the strip shows them.
		for (int i = 0; i < app.mCoverFlow.getAdapter().getCount(); i++) {
			titles.add(app.mDiscussionList.get(i).get("bookTitle"));
		}
		return titles;
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private SlideScreen slideScreenStarted() throws Exception {
		// Opening a discussion may download it first, so the test waits for an activity to be
		// requested before following it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return follow(app, SlideScreen.class);
	}

	@Test
	public void startUpDownloadsFillTheLibrarySortedByDate() throws Exception {
		for (String file : new String[] {"discussionlist.xml", "feed1.xml", "feed2.xml", "feed3.xml", "ruth.png", "jonah.png", "esther.png"}) {
			assertTrue(file, new File(app.getFilesDir(), file).isFile());
		}
		app.findViewById(R.id.librarybutton).performClick();
		idle();
		// Date order is the default, and it puts Jonah first.
		assertEquals("[Jonah, Ruth, Esther]", covers().toString());
		// Selecting the second cover fills the detail fields with Ruth's guide, title and author.
		app.mCoverFlow.setSelection(1);
		idle();
		assertEquals("Loyal Love", text(R.id.txtDiscussionGuide));
		assertEquals("Ruth", text(R.id.txtBookTitle));
		assertEquals("Anna Adams", text(R.id.txtBookAuthor));
	}

	@Test
	public void segmentsSortByTitleAuthorAndDate() throws Exception {
		app.findViewById(R.id.librarybutton).performClick();
		app.findViewById(R.id.titlesegment).performClick();
		assertEquals("[Esther, Jonah, Ruth]", covers().toString());
		app.findViewById(R.id.authorsegment).performClick();
		// Author order differs from title order, and the new-release segment restores date order.
		assertEquals("[Ruth, Esther, Jonah]", covers().toString());
		app.findViewById(R.id.newreleasesegment).performClick();
		assertEquals("[Jonah, Ruth, Esther]", covers().toString());
	}

	@Test
	public void openingADiscussionDownloadsAndUnzipsItFirst() throws Exception {
		tapCover(app, "ruth.zip");
		// Tapping a cover whose discussion is not yet downloaded shows a progress dialog at once.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		SlideScreen screen = slideScreenStarted();
		assertEquals("ruth", screen.getIntent().getStringExtra("discussion"));
		// The zip is kept beside its unpacked folder, and the dialog is closed by the time the
		// activity has been requested.
		assertTrue(new File(app.mDataLocation, "ruth.zip").isFile());
		assertTrue(new File(app.mDataLocation, "ruth/video/harvest.mp4").isFile());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Taps Ruth's cover while a publisher serves that sends each download's first kilobyte, presses
	 * Cancel if told, then lets the publisher send the rest, or reset the connection, and waits for
	 * the download to end. The real publisher serves again after.
	 */
	private File interruptedDownload(boolean cancel, final byte[] rest, final boolean reset) throws Exception {
		// Port 0 lets the system pick a free port.
		final ServerSocket slow = new ServerSocket(0);
		final CountDownLatch release = new CountDownLatch(1);
		new Thread(() -> {
			try {
				// The loop accepts connections until slow.close in the finally block makes accept
				// throw. The IOException catch then ends the thread.
				while (true) {
					final Socket client = slow.accept();
					new Thread(() -> {
						try {
							OutputStream out = client.getOutputStream();
							// The header promises 100000 bytes, but only 1024 plus rest are ever
							// sent, so the download cannot complete normally.
							out.write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
							out.write(new byte[1024]);
							out.flush();
							// Each connection is held here until the latch is released, which
							// keeps the download in progress.
							release.await();
							out.write(rest);
							// When reset is true, lingering with a zero timeout makes close send a
							// TCP reset instead of an orderly end.
							client.setSoLinger(reset, 0);
							client.close();
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (IOException closed) {
			}
		}).start();
		// The publisher's port is saved so that the finally block can restore it for later
		// downloads.
		String publisher = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
		final File zip = new File(app.mDataLocation, "ruth.zip");
		try {
			tapCover(app, "ruth.zip");
			// A nonzero zip length shows the first kilobyte has arrived and the download is under
			// way.
			waitFor(() -> zip.length() > 0);
			if (cancel) {
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				// The dialog's positive button acts as Cancel, and the partial zip is removed
				// straight away.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
				assertFalse(zip.exists());
			}
			// Releasing the latch lets each stalled response send its rest and close, so the
			// download task can end.
			release.countDown();
			waitFor(() -> downloadsDone());
		} finally {
			// A second countDown does nothing once the latch is open. It frees any stalled threads
			// if the test failed before release.
			release.countDown();
			System.setProperty("http.proxyPort", publisher);
			slow.close();
		}
		return zip;
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesThePartialZip() throws Exception {
		// Another 1024 bytes still fall short of the promised length.
		File zip = interruptedDownload(true, new byte[1024], false);
		assertFalse(zip.exists());
		assertFalse(new File(app.mDataLocation, "ruth").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		tapCover(app, "ruth.zip");
		// With the real publisher back, tapping again downloads the discussion and opens it.
		slideScreenStarted();
	}

	@Test
	public void aCancelledDownloadWhoseResponseEndsEarlyCanBeStartedAgain() throws Exception {
		// An empty rest ends the response right after the first kilobyte.
		interruptedDownload(true, new byte[0], false);
		tapCover(app, "ruth.zip");
		slideScreenStarted();
	}

	@Test
	public void aDownloadThatBreaksOffLeavesNoZipClosesItsDialogAndCanBeStartedAgain() throws Exception {
		// Without a cancel, the reset connection makes the download fail on its own.
		File zip = interruptedDownload(false, new byte[0], true);
		assertFalse(zip.exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tapCover(app, "ruth.zip");
		slideScreenStarted();
	}

	@Test
	public void discussionsWithAnEmptyOrAMissingCoverStillShow() throws Exception {
		// The publisher's list is edited so that Ruth's cover is empty and Esther's names a file
		// that is not served.
		String list = new String(Files.readAllBytes(new File("stubs/publisher/site/www.publisher.example/discussions/discussionlist.xml").toPath()));
		list = list.replace("<discussionImage>ruth.png</discussionImage>", "<discussionImage></discussionImage>").replace("esther.png", "missing.png");
		Files.write(new File(app.getFilesDir(), "discussionlist.xml").toPath(), list.getBytes());
		// offline, the app keeps this list; the missing cover is still asked for, and not found
		network(false, false);
		PresenterApp offline = (PresenterApp) launch();
		waitFor(() -> downloadsDone());
		offline.findViewById(R.id.librarybutton).performClick();
		idle();
		// All three discussions still appear in the strip.
		assertEquals(3, offline.mCoverFlow.getCount());
		// The cover that is not found leaves no file behind.
		assertFalse(new File(app.getFilesDir(), "missing.png").exists());
	}

	@Test
	public void aDownloadedDiscussionOpensAtOnceAndAnIncompleteOneIsDownloadedAgain() throws Exception {
		tapCover(app, "jonah.zip");
		slideScreenStarted();
		File folder = new File(app.mDataLocation, "jonah");
		delete(folder);
		tapCover(app, "jonah.zip");
		// With the zip still present, the screen is requested at once and the folder is back in
		// place.
		assertEquals("jonah", shadowOf(app).getNextStartedActivity().getStringExtra("discussion"));
		assertTrue(new File(folder, "presentation.xml").isFile());
		new File(folder, "presentation.xml").delete();
		// With only presentation.xml missing, the discussion counts as incomplete: nothing starts,
		// and a download dialog shows instead.
		tapCover(app, "jonah.zip");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		slideScreenStarted();
		assertTrue(new File(folder, "presentation.xml").isFile());
	}

	private void longPressCoverAndChoose(int position, String choice) {
		app.mCoverFlow.setSelection(position);
		idle();
		// A long press on the selected cover opens a menu dialog, and its choices are matched by
		// their labels.
		app.mCoverFlow.getSelectedView().performLongClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		// Every item whose label matches is clicked.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(choice)) {
				shadowOf(items).performItemClick(i);
			}
		}
		idle();
	}

	@Test
	public void longPressDeletesOrDownloadsAgain() throws Exception {
		tapCover(app, "ruth.zip");
		slideScreenStarted();
		// Position 1 is Ruth in the default date order.
		longPressCoverAndChoose(1, "Delete");
		assertFalse(new File(app.mDataLocation, "ruth.zip").exists());
		assertFalse(new File(app.mDataLocation, "ruth").exists());
		longPressCoverAndChoose(1, "Redownload");
		slideScreenStarted();
		assertTrue(new File(app.mDataLocation, "ruth/presentation.xml").isFile());
	}
}

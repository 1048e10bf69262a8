/*
 * Checks the app's Bible support: the start-up copy of the translation database from the assets
 * into the data folder, verse slides in a downloaded presentation and in one written locally, and
 * BibleDbAdapter's verse counts and verse lookups. Tests that need extra verses first write them
 * straight into the copied database with addVerse, then read them back through the adapter.
 */
package com.ixnonia.android.presenter;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleTest extends AppTestSupport {

	@Test
	public void firstStartCopiesTheDatabaseAndALaterStartLeavesIt() throws Exception {
		PresenterApp app = (PresenterApp) launch();
		File copy = new File(app.mDataLocation, "dbHCSB.db");
		InputStream asset = app.getAssets().open("dbHCSB.jet");
		// The buffer is sized from the copy, so the single read must fill it exactly, and the byte
		// compare then proves that the copy matches the start of the asset.
		byte[] expected = new byte[(int) copy.length()];
		assertEquals(expected.length, asset.read(expected));
		asset.close();
		assertTrue(Arrays.equals(expected, java.nio.file.Files.readAllBytes(copy.toPath())));
		// Overwriting the copy with a marker shows whether the second launch copies the asset
		// again; finding "kept" afterwards means an existing copy is left in place.
		FileOutputStream out = new FileOutputStream(copy);
		out.write("kept".getBytes());
		out.close();
		launch();
		assertEquals("kept", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void bibleVerseSlideShowsTheVerseWithoutItsMarkup() throws Exception {
		SlideScreen screen = present("jonah.zip");
		ViewGroup slides = (ViewGroup) screen.findViewById(R.id.scrollView).findViewWithTag("wrapper");
		// The third child of the slide wrapper is the verse slide. Its text is the book, chapter
		// and verse reference followed by the verse with its markup removed.
		assertEquals("Jonah 1:3 Sample text for Jonah one three: a ship to Tarshish, away from the Lord.",
				((TextView) slides.getChildAt(2)).getText().toString());
	}

	@Test
	public void verseCountOfAChapterAndOneWhenTheQueryFails() throws Exception {
		PresenterApp app = (PresenterApp) launch();
		BibleDbAdapter bible = new BibleDbAdapter(app, "HCSB");
		assertEquals(3, bible.getNumVerses("7", "1"));
		bible.close();
		// For KJV the count query fails, and getNumVerses falls back to one.
		BibleDbAdapter missing = new BibleDbAdapter(app, "KJV");
		assertEquals(1, missing.getNumVerses("7", "1"));
	}

	/** Adds a verse to the translation database that the app copied to its data folder. */
	private static void addVerse(PresenterApp app, int book, int chapter, int verse, String content) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.mDataLocation, "dbHCSB.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO Bible (book, chapter, verse, content) VALUES (?, ?, ?, ?)", new Object[] {book, chapter, verse, content});
		db.close();
	}

	@Test
	public void aMissingVerseGivesItsReferenceAndAStartMarkerWithoutEndStays() throws Exception {
		PresenterApp app = (PresenterApp) launch();
		addVerse(app, 31, 1, 5, "%%vend%%Sample text for Jonah one five %%v%%5");
		final BibleDbAdapter bible = new BibleDbAdapter(app, "HCSB");
		// Verse 99 does not exist, so fetchChapter returns only the reference followed by a
		// trailing space.
		assertEquals("Jonah 1:99 ", bible.fetchChapter("31", "1", "99"));
		// A verse whose end marker comes before its start marker is returned unchanged after the
		// reference. Running the lookup on another thread with a ten-second limit turns a lookup
		// that never returns into a test failure instead of a hang.
		assertEquals("Jonah 1:5 %%vend%%Sample text for Jonah one five %%v%%5",
				Executors.newSingleThreadExecutor().submit(() -> bible.fetchChapter("31", "1", "5")).get(10, TimeUnit.SECONDS));
		bible.close();
	}

	@Test
	public void philemonVerseSlideShowsPhilemon() throws Exception {
		PresenterApp app = (PresenterApp) launch();
		addVerse(app, 56, 1, 4, "%%v%%4%%vend%%Sample text for Philemon one four.");
		// The book is given by its short name. The slide's reference shows that short name, and
		// the verse is taken from book 56 that addVerse wrote.
		writePresentation("letters", "<presentation><slide><bibleVerse book=\"Philem\" chapter=\"1\" verse=\"4\" /></slide></presentation>");
		SlideScreen screen = presentKept("letters");
		ViewGroup slides = (ViewGroup) screen.findViewById(R.id.scrollView).findViewWithTag("wrapper");
		assertEquals("Philem 1:4 Sample text for Philemon one four.", ((TextView) slides.getChildAt(0)).getText().toString());
	}
}

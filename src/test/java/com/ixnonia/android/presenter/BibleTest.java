package com.ixnonia.android.presenter;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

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
		byte[] expected = new byte[(int) copy.length()];
		assertEquals(expected.length, asset.read(expected));
		asset.close();
		assertTrue(Arrays.equals(expected, java.nio.file.Files.readAllBytes(copy.toPath())));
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
		assertEquals("Jonah 1:3 Sample text for Jonah one three: a ship to Tarshish, away from the Lord.",
				((TextView) slides.getChildAt(2)).getText().toString());
	}

	@Test
	public void verseCountOfAChapterAndOneWhenTheQueryFails() throws Exception {
		PresenterApp app = (PresenterApp) launch();
		BibleDbAdapter bible = new BibleDbAdapter(app, "HCSB");
		assertEquals(3, bible.getNumVerses("7", "1"));
		bible.close();
		BibleDbAdapter missing = new BibleDbAdapter(app, "KJV");
		assertEquals(1, missing.getNumVerses("7", "1"));
	}
}

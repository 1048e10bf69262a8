/*
 * Robolectric tests for SlideScreen, the presenter screen that shows a presentation archive either
 * as a chapter list or as a row of slides. Each test opens an archive through AppTestSupport
 * helpers, drives the screen with clicks on tagged views, list item clicks and synthetic touch
 * events, and then asserts on the label text and on view visibility. The later tests enable the
 * network and check that the leader advertises itself over mDNS and talks to members over a
 * line-based socket protocol on port 9876.
 */
package com.ixnonia.android.presenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SlideScreenTest extends AppTestSupport {

	/**
	 * The heading label is the main signal the tests use to tell which state the screen is in,
	 * such as the chapter list or "Slide N of M".
	 */
	static String label(android.app.Activity screen) {
		return ((TextView) screen.findViewById(R.id.mainlabel)).getText().toString();
	}

	static void tap(android.app.Activity screen, String tag) {
		// Looks the view up by its tag anywhere in the window, then calls idle so that whatever
		// the click posted has run before the next assertion.
		screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle();
	}

	static SlideScreen chapter(String fileName, int chapter) throws Exception {
		SlideScreen screen = present(fileName);
		// The argument is a zero-based position in the chapter list, so chapter 0 is the first
		// chapter.
		shadowOf((ListView) screen.findViewById(android.R.id.list)).performItemClick(chapter);
		idle();
		return screen;
	}

	/** A finger moving across the view, fast enough to fling. */
	static void swipe(View view, float fromX, float toX) {
		// Down, move and up arrive 10 ms apart, so a 280 px drag from 300 to 20 finishes in 20 ms,
		// which is quick enough to count as a fling; a leftward fling advances one slide.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	@Test
	public void presentationWithChaptersOpensOnItsChapterList() throws Exception {
		SlideScreen screen = present("ruth.zip");
		ListView list = screen.findViewById(android.R.id.list);
		assertEquals("Select chapter:", label(screen));
		assertEquals(2, list.getCount());
		assertEquals("Chapter 2: The Field of Boaz", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		idle();
		// Chapter 2 of ruth.zip holds three slides, so opening it lands on the first of the three.
		assertEquals("Slide 1 of 3", label(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.main_scroll_view).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void presentationWithoutChaptersShowsItsSlidesAtOnce() throws Exception {
		SlideScreen screen = present("jonah.zip");
		assertEquals("Slide 1 of 4", label(screen));
		assertEquals(View.GONE, screen.findViewById(android.R.id.list).getVisibility());
	}

	@Test
	public void nextPreviousAndSwipeMoveBetweenSlides() throws Exception {
		// The slides sit in a container tagged "wrapper" inside the scroll view, one child per
		// slide.
		SlideScreen screen = chapter("ruth.zip", 0);
		ViewGroup slides = (ViewGroup) screen.findViewById(R.id.scrollView).findViewWithTag("wrapper");
		assertEquals(3, slides.getChildCount());
		assertEquals("Loyal Love: a study of Ruth", ((TextView) slides.getChildAt(0)).getText().toString());
		// Tapping prev on the first slide leaves the label at slide 1, and three nexts from slide
		// 1 stop at slide 3, so movement is clamped at both ends.
		tap(screen, "prev");
		assertEquals("Slide 1 of 3", label(screen));
		tap(screen, "next");
		tap(screen, "next");
		tap(screen, "next");
		assertEquals("Slide 3 of 3", label(screen));
		tap(screen, "prev");
		assertEquals("Slide 2 of 3", label(screen));
		tap(screen, "prev");
		// After the two prev taps the screen is back on slide 1; a leftward swipe then moves it
		// forward to slide 2.
		swipe(screen.findViewById(R.id.scrollView), 300, 20);
		assertEquals("Slide 2 of 3", label(screen));
	}

	@Test
	public void videoSlidePlaysFromItsStartAndMovesOnAtItsEnd() throws Exception {
		SlideScreen screen = chapter("ruth.zip", 1);
		// The second slide of chapter 2 is the video slide.
		tap(screen, "next");
		VideoView video = null;
		ViewGroup stage = screen.findViewById(R.id.main_scroll_view);
		for (int i = 0; i < stage.getChildCount(); i++) {
			if (stage.getChildAt(i) instanceof VideoView) {
				video = (VideoView) stage.getChildAt(i);
			}
		}
		assertEquals(View.VISIBLE, video.getVisibility());
		File played = new File(shadowOf(video).getVideoPath());
		assertEquals("harvest.mp4", played.getName());
		assertTrue(played.isFile());
		// The player has been seeked to 1000 ms and set to START, so playback begins at the
		// slide's start point and not at zero.
		assertEquals(1000, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// Advancing the main looper clock by 2000 ms reaches the video's end, and the screen then
		// moves on by itself to the last slide and hides the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("Slide 3 of 3", label(screen));
		assertEquals(View.GONE, video.getVisibility());
	}

	@Test
	public void leaderNotesFollowTheSlide() throws Exception {
		SlideScreen screen = chapter("ruth.zip", 0);
		View notes = screen.findViewById(R.id.leader_notes_view);
		TextView note = screen.findViewById(R.id.leader_notes);
		assertEquals(View.VISIBLE, notes.getVisibility());
		assertEquals("Welcome everyone and open in prayer.", note.getText().toString());
		// The close button hides the notes panel and the leader_notes button shows it again.
		tap(screen, "leader_notes_close");
		assertEquals(View.GONE, notes.getVisibility());
		tap(screen, "leader_notes");
		assertEquals(View.VISIBLE, notes.getVisibility());
		View slides = screen.findViewById(R.id.scrollView);
		swipe(slides, 300, 20);
		// The notes text follows the current slide when the slide changes.
		assertEquals("Ask who has had to leave home.", note.getText().toString());
		swipe(slides, 300, 20);
		assertEquals("Slide 3 of 3", label(screen));
		// On the third slide the notes panel stays hidden, even after the leader_notes button is
		// tapped.
		assertEquals(View.GONE, notes.getVisibility());
		tap(screen, "leader_notes");
		assertEquals(View.GONE, notes.getVisibility());
	}

	@Test
	public void filmstripTapGoesToTheActiveSlideAndCancelReturns() throws Exception {
		SlideScreen screen = present("jonah.zip");
		View slides = screen.findViewById(R.id.scrollView);
		View cancel = screen.findViewById(R.id.btn_cancel_filmstrip);
		// Opening the filmstrip shows both the cancel button and the exit button.
		tap(screen, "show_filmstrip");
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_exit_presentation).getVisibility());
		tap(screen, "cancel_filmstrip");
		assertEquals(View.GONE, cancel.getVisibility());
		swipe(slides, 300, 20);
		tap(screen, "show_filmstrip");
		tap(screen, "next");
		assertEquals("Slide 3 of 4", label(screen));
		// A still tap, with down and up at the same point 50 ms apart, closes the filmstrip;
		// afterwards the label reads slide 2 and the cancel button is gone.
		long t = SystemClock.uptimeMillis();
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 100, 0));
		idle();
		assertEquals("Slide 2 of 4", label(screen));
		assertEquals(View.GONE, cancel.getVisibility());
	}

	@Test
	public void backReturnsToTheChaptersThenLeaves() throws Exception {
		// Back steps through the levels one at a time: slides, then the chapter list, then leaving
		// the screen. A presentation without chapters leaves on the first back.
		SlideScreen screen = chapter("ruth.zip", 0);
		tap(screen, "back");
		assertEquals("Select Chapter:", label(screen));
		assertEquals(View.VISIBLE, screen.findViewById(android.R.id.list).getVisibility());
		shadowOf((ListView) screen.findViewById(android.R.id.list)).performItemClick(1);
		idle();
		ViewGroup slides = (ViewGroup) screen.findViewById(R.id.scrollView).findViewWithTag("wrapper");
		assertEquals(3, slides.getChildCount());
		assertEquals("Boaz meets Ruth in his field", ((TextView) slides.getChildAt(0)).getText().toString());
		tap(screen, "back");
		assertFalse(screen.isFinishing());
		tap(screen, "back");
		assertTrue(screen.isFinishing());
		SlideScreen chapterless = present("jonah.zip");
		tap(chapterless, "back");
		assertTrue(chapterless.isFinishing());
	}

	@Test
	public void exitLeaves() throws Exception {
		SlideScreen screen = present("jonah.zip");
		tap(screen, "show_filmstrip");
		tap(screen, "exit_presentation");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void presentationKeptInTheFilesFolderWithoutSdCard() throws Exception {
		File noCard = new File("target/sdcard/missing");
		noCard.getParentFile().mkdirs();
		noCard.createNewFile();
		// A plain file stands where the storage folder's parent should be, so the external storage
		// path can never be created; the archive must then be unpacked under getFilesDir.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(noCard, "card").getAbsoluteFile().toPath());
		SlideScreen screen = present("ruth.zip");
		assertTrue(new File(screen.getFilesDir(), "ruth/presentation.xml").isFile());
		assertEquals("Select chapter:", label(screen));
	}

	/** Connects to the leader on this machine as a member does, once the leader serves. */
	static Socket member() throws Exception {
		// A one-element array lets the lambda store the socket it opens. An IOException only means
		// nothing is listening yet, so waitFor keeps retrying until a connection succeeds.
		final Socket[] socket = new Socket[1];
		waitFor(() -> {
			try {
				socket[0] = new Socket("127.0.0.1", 9876);
				return true;
			} catch (IOException notYet) {
				return false;
			}
		});
		// With a 10 s read timeout, a missing protocol line fails the test instead of blocking it
		// forever.
		socket[0].setSoTimeout(10000);
		return socket[0];
	}

	@Test
	public void leaderSharesItsSlidesWithMembers() throws Exception {
		network(true, true);
		final SlideScreen screen = chapter("ruth.zip", 0);
		JmDNS browser = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		// Browses loopback for up to 8000 ms; the leader registers under the archive's base name
		// and the socket port.
		ServiceInfo[] found = browser.list("_ixnonia-remote._tcp.local.", 8000);
		browser.close();
		assertEquals("ruth", found[0].getName());
		assertEquals(9876, found[0].getPort());

		Socket member = member();
		BufferedReader in = new BufferedReader(new InputStreamReader(member.getInputStream()));
		assertEquals("welcome:ruth:0:0", in.readLine());
		PrintWriter out = new PrintWriter(member.getOutputStream(), true);
		out.println("client_connected:Tablet-7:Android");
		final Button count = screen.findViewById(R.id.show_connected2);
		// The client count on the button changes outside the test's own thread, so the test polls
		// until it reads "1" instead of relying on idle.
		waitFor(() -> count.getText().toString().equals("1"));
		tap(screen, "next");
		// The first next sends "slide:0:1", that is chapter 0 and the second slide counted from
		// zero, which matches the later "Slide 2 of 3".
		assertEquals("slide:0:1", in.readLine());
		tap(screen, "show_connected");
		ListView list = screen.findViewById(android.R.id.list);
		assertEquals("Connected Clients", label(screen));
		assertEquals("Tablet-7", ((IconifiedText) list.getAdapter().getItem(0)).getText());
		tap(screen, "back");
		assertEquals("Slide 2 of 3", label(screen));
		ImageButton lock = screen.findViewById(R.id.lock_devices);
		// Each tap on the lock button toggles its icon between the locked and unlocked drawables.
		tap(screen, "lock_clients");
		assertEquals(R.drawable.btn_locked, shadowOf(lock.getDrawable()).getCreatedFromResId());
		tap(screen, "lock_clients");
		assertEquals(R.drawable.btn_unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());
		// After an unrecognised line from the member, the next slide message still arrives, so an
		// unknown command leaves the connection working.
		out.println("ECHO");
		tap(screen, "next");
		assertEquals("slide:0:2", in.readLine());
		member.close();
	}

	@Test
	public void leavingFreesThePortForTheNextPresentation() throws Exception {
		network(true, true);
		SlideScreen first = present("jonah.zip");
		// Connecting once proves the first leader was listening before back closes it; the second
		// presentation can then take the same port only if that one released it.
		member().close();
		tap(first, "back");
		present("esther.zip");
		Socket member = member();
		assertEquals("welcome:esther:0:0", new BufferedReader(new InputStreamReader(member.getInputStream())).readLine());
		member.close();
	}

	@Test
	public void anUnreadablePresentationOpensWithoutSlidesAndBackLeaves() throws Exception {
		// The truncated XML cannot be parsed, yet the screen still opens, and back leaves it at
		// once.
		writePresentation("broken", "<presentation><slide>");
		SlideScreen screen = presentKept("broken");
		tap(screen, "back");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyTextAndNotesShowAndAVideoWithoutEndTimePlaysOn() throws Exception {
		writePresentation("plain", "<presentation><slide><text></text><note></note></slide>"
				+ "<slide><video src=\"clip.mp4\" /></slide><slide><text>Three</text></slide></presentation>");
		SlideScreen screen = presentKept("plain");
		assertEquals("Slide 1 of 3", label(screen));
		// A slide whose note element is empty keeps the notes panel hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.leader_notes_view).getVisibility());
		tap(screen, "next");
		// The video has no end time, so even after 5000 ms the screen stays on slide 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("Slide 2 of 3", label(screen));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void slidesOnAWideScreenLeaveRoomForTheLeadersBars() throws Exception {
		writePresentation("plain", "<presentation><slide><text>One</text></slide></presentation>");
		SlideScreen screen = presentKept("plain");
		DisplayMetrics display = new DisplayMetrics();
		screen.getWindowManager().getDefaultDisplay().getMetrics(display);
		assertTrue(display.widthPixels > 1000);
		ViewGroup slides = (ViewGroup) screen.findViewById(R.id.scrollView).findViewWithTag("wrapper");
		// On a 1280dp by 800dp screen each slide's height is the display height minus 230 pixels,
		// leaving room for the leader's bars.
		assertEquals(display.heightPixels - 230, slides.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void leaderServesMembersAgainWhenItComesBack() throws Exception {
		network(true, true);
		SlideScreen screen = present("jonah.zip");
		member().close();
		// After the screen is stopped and brought back, a new member is greeted again, so serving
		// restarts on return.
		stopAndReturn(screen);
		Socket member = member();
		assertEquals("welcome:jonah:0:0", new BufferedReader(new InputStreamReader(member.getInputStream())).readLine());
		member.close();
	}
}

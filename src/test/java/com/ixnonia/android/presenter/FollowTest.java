/*
 * Exercises following a leader. It covers the Follow tab's list of leaders found on WiFi,
 * downloading a missing discussion before following, and FollowScreen driven either by the app's
 * own leader in SlideScreen or by a ServerSocket that the test answers itself. The hand-written
 * lines cover welcome, waiting, slide and quit messages, and also welcomes that must be passed
 * over. Helpers turn Follow list rows into "title | author" strings and start FollowScreen with
 * the extras that the Follow tab sends.
 */
package com.ixnonia.android.presenter;

import static com.ixnonia.android.presenter.SlideScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowTest extends AppTestSupport {

	/**
	 * Rows are maps; joining title and author with a bar lets a single assertion check both fields
	 * of a row.
	 */
	static String group(ListView list, int position) {
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(position);
		return row.get("title") + " | " + row.get("author");
	}

	@Test
	public void followTabListsTheLeadersFoundOnTheWifi() throws Exception {
		network(true, true);
		PresenterApp member = launchWithLibrary();
		member.findViewById(R.id.followbutton).performClick();
		idle();
		final ListView groups = member.findViewById(R.id.followlist);
		assertTrue(((TextView) member.findViewById(R.id.txtWifiInstructions)).getText().toString().startsWith("Select a discussion group"));
		// Before any leader presents, the list holds a single placeholder row rather than being
		// empty.
		assertEquals("No groups Available | ", group(groups, 0));
		SlideScreen leader = present("ruth.zip");
		// Presenting from the same app creates a leader that the member's tab can find. The wait
		// covers discovery, which runs outside the main looper.
		waitFor(() -> groups.getAdapter().getCount() == 1 && group(groups, 0).equals("Ruth - Loyal Love | Anna Adams"));
		tap(leader, "back");
		// Leaving the slide screen withdraws the leader, and the list then empties completely,
		// with no placeholder row.
		waitFor(() -> groups.getAdapter().getCount() == 0);
	}

	/** The member's Follow tab, once it lists the app's own leader presenting the discussion. */
	static ListView followTabWithLeader(PresenterApp member) throws Exception {
		member.findViewById(R.id.followbutton).performClick();
		idle();
		final ListView groups = member.findViewById(R.id.followlist);
		// The placeholder row also counts as one, so the wait skips it to be sure the single row
		// is a real leader.
		waitFor(() -> groups.getAdapter().getCount() == 1 && !group(groups, 0).startsWith("No groups"));
		return groups;
	}

	@Test
	public void tappingALeaderWhoseDiscussionIsMissingDownloadsItFirst() throws Exception {
		network(true, true);
		PresenterApp member = launchWithLibrary();
		present("jonah.zip");
		// The member shares the data folder with the leader it just started, so removing the
		// folder and the zip forces the follow to fetch the discussion again.
		delete(new File(member.mDataLocation, "jonah"));
		delete(new File(member.mDataLocation, "jonah.zip"));
		shadowOf(followTabWithLeader(member)).performItemClick(0);
		// A progress dialog shows while the discussion downloads, before FollowScreen starts.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> shadowOf(member).peekNextStartedActivity() != null);
		Intent started = shadowOf(member).getNextStartedActivity();
		assertEquals(FollowScreen.class.getName(), started.getComponent().getClassName());
		assertEquals("jonah", started.getStringExtra("discussion"));
		// The leader runs in this same process, so it is reached on the loopback address at port
		// 9876.
		assertEquals("127.0.0.1", started.getStringExtra("hostaddress"));
		assertEquals(9876, started.getIntExtra("hostport", 0));
		assertTrue(new File(member.mDataLocation, "jonah/presentation.xml").isFile());
	}

	@Test
	public void memberFollowsTheAppsOwnLeader() throws Exception {
		network(true, true);
		PresenterApp member = launchWithLibrary();
		final SlideScreen leader = chapter("ruth.zip", 0);
		member().close();
		shadowOf(followTabWithLeader(member)).performItemClick(0);
		final FollowScreen follower = follow(member, FollowScreen.class);
		// Once welcomed, the follower moves to the leader's slide and hides its waiting view.
		waitFor(() -> label(follower).equals("Slide 1 of 3"));
		assertEquals(View.GONE, follower.findViewById(R.id.waitingview).getVisibility());
		final Button count = leader.findViewById(R.id.show_connected2);
		// The leader's connected count leaves zero once the member's announcement reaches it.
		waitFor(() -> !count.getText().toString().equals("0"));
		tap(leader, "show_connected");
		ListView connected = leader.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < connected.getAdapter().getCount(); i++) {
			names.add(((IconifiedText) connected.getAdapter().getItem(i)).getText());
		}
		// The member announces itself as "Android-" followed by the device's product name, and the
		// leader lists that name among those connected.
		assertTrue(names.contains("Android-" + Build.PRODUCT));
		tap(leader, "back");
		tap(leader, "next");
		waitFor(() -> label(follower).equals("Slide 2 of 3"));
		tap(leader, "back");
		shadowOf((ListView) leader.findViewById(android.R.id.list)).performItemClick(1);
		idle();
		tap(leader, "next");
		tap(leader, "next");
		waitFor(() -> label(follower).equals("Slide 3 of 3"));
		ViewGroup slides = (ViewGroup) follower.findViewById(R.id.scrollView).findViewWithTag("wrapper");
		assertEquals("Boaz meets Ruth in his field", ((TextView) slides.getChildAt(0)).getText().toString());
		// The follower's close button finishes the screen.
		follower.findViewById(R.id.ImageButton01).performClick();
		assertTrue(follower.isFinishing());
	}

	@Test
	public void followTabFindsLeadersAgainWhenTheAppComesBack() throws Exception {
		network(true, true);
		PresenterApp member = launchWithLibrary();
		member.findViewById(R.id.followbutton).performClick();
		idle();
		// The app is stopped and resumed while the Follow tab shows. The leader presented
		// afterwards must still be found, so discovery has to start again on return.
		stopAndReturn(member);
		present("ruth.zip");
		assertEquals("Ruth - Loyal Love | Anna Adams", group(followTabWithLeader(member), 0));
	}

	/** FollowScreen as the Follow tab starts it, joined to a leader that this test plays. */
	static FollowScreen followTestLeader(ServerSocket leader) {
		// Only the port varies: it is the free port that the test's ServerSocket received.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowScreen.class);
		intent.putExtra("discussion", "Running from God");
		intent.putExtra("hostaddress", "127.0.0.1");
		intent.putExtra("hostport", leader.getLocalPort());
		return start(FollowScreen.class, intent);
	}

	@Test
	public void memberShowsWaitingAndQuitsWhenTheLeaderSaysSo() throws Exception {
		PresenterApp app = launchWithLibrary();
		// Opening Jonah from the Library first makes sure the jonah discussion is downloaded, so
		// the follower can load it when the welcome names it.
		tapCover(app, "jonah.zip");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		ServerSocket server = new ServerSocket(0);
		final FollowScreen follower = followTestLeader(server);
		Socket leader = server.accept();
		PrintWriter out = new PrintWriter(leader.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(leader.getInputStream()));
		// The first line the follower sends names itself with the "client_connected:Android-"
		// prefix.
		assertTrue(in.readLine().startsWith("client_connected:Android-"));
		// A welcome ending in 2 lands on slide 3 of 4, and later "slide:0:3" lands on slide 4 of
		// 4, so the last number is the zero-based slide index.
		out.println("welcome:jonah:0:2");
		waitFor(() -> label(follower).equals("Slide 3 of 4"));
		// A swipe lets the member step back one slide on its own, with no message from the leader.
		swipe(follower.findViewById(R.id.scrollView), 300, 20);
		assertEquals("Slide 2 of 4", label(follower));
		final View waiting = follower.findViewById(R.id.waitingview);
		// "waiting" shows the waiting view; the next slide line hides it again and moves the
		// follower.
		out.println("waiting");
		waitFor(() -> waiting.getVisibility() == View.VISIBLE);
		out.println("slide:0:3");
		waitFor(() -> waiting.getVisibility() == View.GONE && label(follower).equals("Slide 4 of 4"));
		// "quit" finishes the follower.
		out.println("quit");
		waitFor(() -> follower.isFinishing());
		leader.close();
		server.close();
	}

	@Test
	public void welcomeNamingADiscussionOutsideTheDataFolderIsIgnored() throws Exception {
		ServerSocket server = new ServerSocket(0);
		final FollowScreen follower = followTestLeader(server);
		Socket leader = server.accept();
		PrintWriter out = new PrintWriter(leader.getOutputStream(), true);
		// A name that climbs out of the data folder loads nothing, so the label stays empty. The
		// "waiting" line that follows proves the follower keeps reading after it.
		out.println("welcome:../../outside:0:0");
		out.println("waiting");
		final View waiting = follower.findViewById(R.id.waitingview);
		waitFor(() -> waiting.getVisibility() == View.VISIBLE);
		assertEquals("", label(follower));
		leader.close();
		server.close();
	}

	@Test
	public void memberPassesOverAPresentationItCannotReadAndReadsEmptyTextAndNotes() throws Exception {
		// One presentation is unclosed XML; the other has an empty text and an empty note on its
		// first slide.
		writePresentation("broken", "<presentation><slide>");
		writePresentation("blank", "<presentation><slide><text></text><note/></slide><slide><text>Two</text></slide></presentation>");
		ServerSocket server = new ServerSocket(0);
		final FollowScreen follower = followTestLeader(server);
		Socket leader = server.accept();
		PrintWriter out = new PrintWriter(leader.getOutputStream(), true);
		// The unreadable welcome is skipped without ending the connection, and the next welcome
		// loads the two slides of the blank discussion.
		out.println("welcome:broken:0:0");
		out.println("welcome:blank:0:0");
		waitFor(() -> label(follower).equals("Slide 1 of 2"));
		leader.close();
		server.close();
	}
}

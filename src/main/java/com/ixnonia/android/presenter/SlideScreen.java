/*
 * Loads a slide presentation from a presentation.xml file in a per-discussion folder and shows it
 * as either a chapter list or a horizontally scrolling slide view, tracking the current chapter
 * and slide index. Every way of moving (buttons, taps, scrolling, the back key) updates
 * mCurrentSlideIndex, the "Slide n of m" label, video playback and the leader-notes panel, and
 * sends a "slide:chapter:slide" line to each connected client. In the background, SetupServerTask
 * registers a JmDNS service on Wi-Fi and starts ServerSocketApp, which accepts TCP clients on port
 * 9876, greets each with the current position and collects the names they report. onStop tears the
 * network side down through disconnectEverything, and onRestart builds it again. Parsing fills
 * mSlideList with one string map per slide, which SlideScrollView renders.
 */
package com.ixnonia.android.presenter;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Listens to its own buttons (dispatching on each view's tag), to scroll and tap events from the
 * SlideScrollView, and to list clicks on the chapter list.
 */
public class SlideScreen extends ListActivity implements Observer, View.OnClickListener,
		SlideScrollView.ScrollViewListener, SlideScrollView.SlideTapListener {
	/**
	 * Acquired in setupWifiConnection and released and cleared in disconnectEverything; it is
	 * reference counted, so each acquire needs a matching release.
	 */
	WifiManager.MulticastLock lock;
	Handler handler = new Handler();

	private ServerSocketApp serverSocket;
	private ServiceInfo serviceInfo;
	/**
	 * DNS-SD service type under which this presenter is registered, so clients browsing for this
	 * type can find it.
	 */
	private String type = "_ixnonia-remote._tcp.local.";
	/**
	 * Stays null until setupWifiConnection succeeds on a Wi-Fi network, and is set back to null by
	 * disconnectEverything.
	 */
	private JmDNS jmdns = null;

	private SlideScrollView mSlideView;
	/**
	 * Captured once in onCreate; onScrollChanged uses the width as the width of one slide when
	 * turning a scroll offset into a slide index.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;

	/**
	 * Background path relative to mDiscussionFilePath, set by parseSlidesFromXML; it is empty or
	 * begins with "/".
	 */
	private String mPresentationBackground;
	private View mListContainerView;
	private RelativeLayout mMainSlideView;
	private View mFilmstripViewTop;
	private View mFilmstripViewBottom;
	private View mLeaderNotesView;
	private ListView mMainListView;
	private TextView mMainLabel;
	private LinearLayout mMainWindow;

	private VideoView mVideoView;
	/**
	 * Runs on the UI thread; message 99 means the current video slide has reached its end time.
	 */
	private Handler mHandler;

	/**
	 * Chapter whose slides are loaded. It stays 0 for a presentation without chapters and is sent
	 * to clients in every slide command.
	 */
	private int mChapterIndex;
	private int mCurrentSlideIndex;

	/**
	 * One map per slide in document order, so a slide's position in this list equals its index in
	 * the scroll view and in mCurrentSlideIndex.
	 */
	public List<HashMap<String, String>> mSlideList = new ArrayList<HashMap<String, String>>();
	/**
	 * Chapter names in document order; a non-empty list puts the screen in chapter mode and
	 * changes what back does.
	 */
	private List<String> mChapterStrings;
	/**
	 * Folder holding presentation.xml and the media files; it always ends with "/".
	 */
	private String mDiscussionFilePath;
	private String mDiscussion;

	/**
	 * Set once JmDNS is created on Wi-Fi; together with mServerEstablished it keeps
	 * setUpGroupServer from registering twice.
	 */
	private boolean mConnected;
	private boolean mServerEstablished;
	/**
	 * True while the list view shows connected clients instead of chapters; it changes what back
	 * and list clicks do.
	 */
	private boolean mShowingConnectedClients;
	private boolean mClientsLocked;
	private ProgressDialog mCloseProgressBar = null;

	/**
	 * Runs setUpGroupServer off the UI thread because creating JmDNS, registering the service and
	 * opening sockets all do network I/O.
	 */
	private class SetupServerTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... url) {
			setUpGroupServer();

			return "";
		}

		protected void onProgressUpdate(Integer progress) {
		}

		@Override
		protected void onPostExecute(String result) {
		}

		private String DownloadFile(String fileUrl) {
			return "";
		}
	}

	/**
	 * Resets state, wires the views and loads presentation.xml: with chapters it shows the chapter
	 * list and waits for a pick; without chapters it parses every slide and shows the first one.
	 * The network server is started last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_view);

		mConnected = false;
		mServerEstablished = false;
		mShowingConnectedClients = false;
		mChapterIndex = 0;
		mCurrentSlideIndex = 0;
		mChapterStrings = new ArrayList<String>();
		// mClientNames is declared further down without an initializer, so it must be created here
		// before any client can report its name.
		mClientNames = new ArrayList<String>();
		mClientsLocked = false;

		mCloseProgressBar = new ProgressDialog(this);
		mCloseProgressBar.setMessage("Closing discussion ...");
		mCloseProgressBar.setIndeterminate(true);
		mCloseProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mCloseProgressBar.setCancelable(false);

		// Display size is read once; these values are not refreshed later.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		mDisplayWidth = displaymetrics.widthPixels;
		mDisplayHeight = displaymetrics.heightPixels;

		mSlideView = (SlideScrollView) findViewById(R.id.scrollView);
		mSlideView.setScrollViewListener(this);
		mSlideView.setSlideTapListener(this);

		mMainSlideView = (RelativeLayout) findViewById(R.id.main_scroll_view);
		mLeaderNotesView = findViewById(R.id.leader_notes_view);

		mFilmstripViewTop = findViewById(R.id.btn_exit_presentation);
		mFilmstripViewBottom = findViewById(R.id.btn_cancel_filmstrip);

		mMainListView = (ListView) findViewById(android.R.id.list);
		mMainLabel = (TextView) findViewById(R.id.mainlabel);

		mMainWindow = (LinearLayout) findViewById(R.id.mainwindow);

		// set screen to always on
		mSlideView.setKeepScreenOn(true);

		// prepare to play video
		mVideoView = new VideoView(this);
		// The video view is added hidden and full size, centred over the slides; playVideoForSlide
		// shows it only for video slides.
		mVideoView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mMainSlideView.addView(mVideoView, rlp);

		// Created on the UI thread, so messages and runnables posted to it from socket threads run
		// where views may be touched. Message 99 is sent by playVideoForSlide after (end - start)
		// milliseconds.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 99) {
					handleVideoPlayerShouldEnd();
				}
			}
		};

		// The discussion extra names the subfolder that holds this presentation's files.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mDiscussion = extras.getString("discussion");
		}

		// first look for presentation in SDCard
		boolean drawable = false;
		
		// mkdir is tried first and existence is checked again, so if the folder cannot be created
		// on external storage the app's internal files directory is used instead.
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment");

		if(!folder.exists()) //if folder doesn't exist, create it...
		{
			folder.mkdir();
		}
		
		if(!folder.exists()) {
			//folder doesn't exist in external storage so have to get from internal storage
			String pathin = getApplicationContext().getFilesDir().getPath() + "/" + mDiscussion + "/";
	        mDiscussionFilePath = pathin;
			// Fills mChapterStrings from the chapter elements; whether any were found decides the
			// branch below.
			drawable = parseChaptersFromXML(pathin);
		}
		else {
			//folder exists in external storage
			String pathin = Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment/" + mDiscussion + "/";
	        mDiscussionFilePath = pathin;
			drawable = parseChaptersFromXML(pathin);
		}

		// Chapter mode: only the names are shown here, and slides are parsed when one is picked in
		// onListItemClick.
		if (mChapterStrings.size() > 0) {
			mMainSlideView.setVisibility(View.GONE);
			mMainListView.setVisibility(View.VISIBLE);
			mMainLabel.setText("Select chapter:");
			setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, mChapterStrings));
		} else {
			mChapterIndex = 0;
			mCurrentSlideIndex = 0;

			try {
				// Index -1 tells parseSlidesFromXML to take every slide element in the document. A
				// missing file leaves drawable false, so no slide view is set up.
				drawable = parseSlidesFromXML(new FileInputStream(mDiscussionFilePath + "presentation.xml"), -1);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (drawable) {
				mMainSlideView.setVisibility(View.VISIBLE);
				mLeaderNotesView.setVisibility(View.GONE);
				mFilmstripViewTop.setVisibility(View.GONE);
				mFilmstripViewBottom.setVisibility(View.GONE);
				mMainListView.setVisibility(View.GONE);

				// initialize the slide scrollview
				mSlideView.RemoveSlidesFromScrollview();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;
				int height = displaymetrics.heightPixels;
				// Hands the parsed maps and the screen size to the scroll view, which builds one
				// page per map.
				mSlideView.setFeatureItems(mSlideList, mDiscussion, width, height, true);
				mSlideView.ScrollSlideToXPosition(0, 0);
				mMainLabel.setText("Slide " + (mCurrentSlideIndex + 1) + " of " + mSlideList.size());

				final File backgroundFile = new File(mDiscussionFilePath + mPresentationBackground);
				// The length check is needed because with an empty name the path is the discussion
				// folder itself, which exists, and it would be loaded as a drawable.
				if (backgroundFile.exists() && mPresentationBackground.length() > 0) {
					mMainWindow.setBackgroundDrawable(Drawable.createFromPath(mDiscussionFilePath + mPresentationBackground));
				}
				// check for notes
				showNotesForSlide();
			}
		}

		// delay WiFi setup until the rest of the UI is loaded
		new SetupServerTask().execute("do it");
	}

	/**
	 * Runs when message 99 arrives. It acts only if the video is still showing, then restores the
	 * transparent background and advances; gotoNextSlide calls playVideoForSlide, so consecutive
	 * video slides chain on their own.
	 */
	private void handleVideoPlayerShouldEnd() {
		if (mVideoView.getVisibility() == View.VISIBLE) {
			mVideoView.stopPlayback();
			mVideoView.setVisibility(View.GONE);
			mMainSlideView.setBackgroundColor(Color.argb(0, 0, 0, 0));

			gotoNextSlide();
		}
	}

	/**
	 * Runs on the background thread. The service is registered and the socket opened only once
	 * Wi-Fi is connected and no server exists yet; any exception leaves mServerEstablished false,
	 * so a later onRestart tries again.
	 */
	private void setUpGroupServer() {
		setupWifiConnection();
		if (mConnected && !mServerEstablished) {
			try {
				// Instance name is the discussion name; the port must match the ServerSocket port
				// used in createServerSocket.
				serviceInfo = ServiceInfo.create(type, mDiscussion + "", 9876, "Ixnonia Presenter service from android");

				jmdns.registerService(serviceInfo);
				serverSocket = new ServerSocketApp();
				serverSocket.createServerSocket();

				mServerEstablished = true;
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Proceeds only when the active network is connected and is Wi-Fi; otherwise mConnected stays
	 * false and setUpGroupServer does nothing. The multicast lock lets the device receive the
	 * multicast packets that mDNS uses.
	 */
	private void setupWifiConnection() {
		if (!mConnected) {

			WifiManager wm = null;
			// Obtain the ConnectivityManager
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
				if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {

					try {
						// Obtain the WifiManager
						wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						lock = wm.createMulticastLock("mylockthereturn");
						lock.setReferenceCounted(true);
						lock.acquire();
						jmdns = JmDNS.create();
						mConnected = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * In filmstrip mode a tap picks a slide and returns the strip to full-size slides; clients are
	 * told about the new position.
	 */
	public void onSlideTapped(SlideScrollView scrollView, int slideIndex) {
		if (mSlideList.size() > 0) {
			mCurrentSlideIndex = slideIndex;
			mMainLabel.setText("Slide " + (mCurrentSlideIndex + 1) + " of " + mSlideList.size());
			// Filmstrip views must be hidden before playVideoForSlide and showNotesForSlide, since
			// both do nothing while the filmstrip is visible.
			mFilmstripViewTop.setVisibility(View.GONE);
			mFilmstripViewBottom.setVisibility(View.GONE);
			mSlideView.ReturnSlidesToNormalMode();
			if (serverSocket != null) {
				serverSocket.sendCommandToClients("slide:" + mChapterIndex + ":" + mCurrentSlideIndex);
			}
			playVideoForSlide();
			showNotesForSlide();
		}
	}

	public void onScrollChanged(SlideScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (mFilmstripViewTop.getVisibility() != View.VISIBLE && mSlideList.size() > 0) {
			// Rounds the offset to the nearest whole slide: with width 1080 and x 1700, (540 +
			// 1700) / 1080 = 2, the third slide; with x 500, 1040 / 1080 = 0.
			int currentSlideIndex = (mDisplayWidth / 2 + x) / mDisplayWidth;
			mMainLabel.setText("Slide " + (currentSlideIndex + 1) + " of " + mSlideList.size());
			// The label follows every scroll event, but video, notes and clients are updated only
			// when the rounded index actually changes.
			if (currentSlideIndex != mCurrentSlideIndex) {
				mCurrentSlideIndex = currentSlideIndex;
				playVideoForSlide();
				showNotesForSlide();
				if (serverSocket != null) {
					serverSocket.sendCommandToClients("slide:" + mChapterIndex + ":" + mCurrentSlideIndex);
				}
			}

		}
	}

	/**
	 * Shows the current slide's note in the leader-notes panel or hides the panel; the parse
	 * branches store an empty string when a slide has no note element.
	 */
	private void showNotesForSlide() {
		if (mFilmstripViewTop.getVisibility() != View.VISIBLE) {
			HashMap<String, String> map = mSlideList.get(mCurrentSlideIndex);
			String notes = map.get("note");
			if (notes.length() > 0) {
				mLeaderNotesView.setVisibility(View.VISIBLE);
				TextView noteview = (TextView) findViewById(R.id.leader_notes);
				noteview.setText(notes);
			} else {
				mLeaderNotesView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts the current slide's video from its start time, or stops and hides the player for
	 * other slide types. Nothing happens while the filmstrip is showing.
	 */
	private void playVideoForSlide() {
		if (mFilmstripViewTop.getVisibility() != View.VISIBLE) {
			// the end of a video left before its end time doesn't end another
			mHandler.removeMessages(99);
			HashMap<String, String> map = mSlideList.get(mCurrentSlideIndex);
			final String slideType = map.get("slideType");
			if (slideType.matches("video")) {
				final String slideVideo = map.get("video");
				mMainSlideView.setBackgroundColor(Color.rgb(0, 0, 0));
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.setVideoPath(mDiscussionFilePath + slideVideo);
				String startTime = map.get("start");
				String endTime = map.get("end");
				// Start and end are milliseconds, as seekTo and the delay use them. For start 5000
				// and end 20000, message 99 fires after 15000 ms and advances to the next slide.
				mVideoView.seekTo(Integer.parseInt(startTime));
				mVideoView.requestFocus();
				mVideoView.start();
				// note that we wait until the end time to transition. We may
				// not always see the last few frames of the video. Without an
				// end time the video plays on.
				if (endTime.length() > 0) {
					mHandler.sendEmptyMessageDelayed(99, (Integer.parseInt(endTime) - Integer.parseInt(startTime)));
				}
				mLeaderNotesView.setVisibility(View.GONE);
			} else {
				mVideoView.stopPlayback();
				mVideoView.setVisibility(View.GONE);
				mMainSlideView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		}
	}

	/**
	 * Closes the server socket and client writers, unregisters and closes JmDNS, then releases the
	 * multicast lock. Resetting mServerEstablished and mConnected lets setUpGroupServer run fully
	 * again; the outer catch keeps callers such as onStop and finish going if any step throws.
	 */
	private void disconnectEverything() {
		try {
			if (serverSocket != null) {
				serverSocket.closeAllClients();
				mServerEstablished = false;
			}
			if (jmdns != null) {
				jmdns.unregisterAllServices();
				try {
					jmdns.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				jmdns = null;
				mConnected = false;
			}
			if (lock != null) {
				lock.release();
				lock = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
		// Buttons are told apart by their tag string; since these tags have no regex
		// metacharacters, matches() amounts to an exact string comparison.
		String btnTag = (String) v.getTag();
		if (btnTag.matches("exit_presentation")) {
			disconnectEverything();
			finish();
		} else if (btnTag.matches("cancel_filmstrip")) {
			mFilmstripViewTop.setVisibility(View.GONE);
			mFilmstripViewBottom.setVisibility(View.GONE);
			mSlideView.ReturnSlidesToNormalMode();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Offset is index times full screen width, the inverse of the mapping in
			// onScrollChanged.
			mSlideView.ScrollSlideToXPosition(mCurrentSlideIndex * displaymetrics.widthPixels, mCurrentSlideIndex);
		} else if (btnTag.matches("show_filmstrip")) {
			mFilmstripViewTop.setVisibility(View.VISIBLE);
			mFilmstripViewBottom.setVisibility(View.VISIBLE);
			// Slides shrink to a third of the width and half the height, so in filmstrip mode one
			// slide step is width / 3 (see prev and gotoNextSlide).
			mSlideView.ShrinkSlidesForFilmstrip(mDisplayWidth / 3, mDisplayHeight / 2);
		} else if (btnTag.matches("leader_notes_close")) {
			mLeaderNotesView.setVisibility(View.GONE);
		} else if (btnTag.matches("leader_notes")) {
			// Reopens the notes panel after it was closed; when the slide has no note nothing
			// changes.
			HashMap<String, String> map = mSlideList.get(mCurrentSlideIndex);
			String notes = map.get("note");
			if (notes.length() > 0) {
				mLeaderNotesView.setVisibility(View.VISIBLE);
				TextView noteview = (TextView) findViewById(R.id.leader_notes);
				noteview.setText(notes);
			}
		} else if (btnTag.matches("show_connected") || btnTag.matches("show_connected2")) {
			// this is the list of connected clients
			IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
			if (mClientNames.size() > 0) {
				for (int i = 0; i < mClientNames.size(); i++) {
					itla.addItem(new IconifiedText(mClientNames.get(i), getResources().getDrawable(R.drawable.btn_locked)));
				}
			}
			this.setListAdapter(itla);
			mMainSlideView.setVisibility(View.GONE);
			mMainListView.setVisibility(View.VISIBLE);
			mShowingConnectedClients = true;

			// update the window
			mMainLabel.setText("Connected Clients");
		} else if (btnTag.matches("lock_clients")) {
			// Flips the flag and swaps the lock button's image to match.
			mClientsLocked = !mClientsLocked;
			if (mClientsLocked) {
				ImageButton lockButton = (ImageButton) findViewById(R.id.lock_devices);
				lockButton.setImageResource(R.drawable.btn_locked);
			} else {
				ImageButton lockButton = (ImageButton) findViewById(R.id.lock_devices);
				lockButton.setImageResource(R.drawable.btn_unlocked);
			}
		} else if (btnTag.matches("back")) {
			// Same cases as onKeyDown: client list returns to slides, chapter list leaves, slide
			// view with chapters returns to the chapter list, slide view without chapters leaves.
			// Leaving disconnects before finish.
			if (mMainListView.getVisibility() == View.VISIBLE) {
				if (mShowingConnectedClients) {
					mMainSlideView.setVisibility(View.VISIBLE);
					mMainListView.setVisibility(View.GONE);
					mShowingConnectedClients = false;

					// Update the title bar
					mMainLabel.setText("Slide " + (mCurrentSlideIndex + 1) + " of " + mSlideList.size());
				} else {
					disconnectEverything();
					finish();
				}
			} else {
				if (mChapterStrings.size() > 0) {
					mMainSlideView.setVisibility(View.GONE);
					mMainListView.setVisibility(View.VISIBLE);
					mMainLabel.setText("Select Chapter:");
					this.setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, mChapterStrings));
				} else {
					disconnectEverything();
					finish();
				}
			}
		} else if (btnTag.matches("next")) {
			gotoNextSlide();
		} else if (btnTag.matches("prev")) {
			// Stops at the first slide; it does not wrap.
			if (mCurrentSlideIndex > 0) {
				mCurrentSlideIndex--;
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				if (mFilmstripViewTop.getVisibility() == View.VISIBLE) {
					// In filmstrip mode slides are a third of the screen wide, so the offset uses
					// width / 3.
					mSlideView.ScrollSlideToXPosition(mCurrentSlideIndex * (displaymetrics.widthPixels / 3),
							mCurrentSlideIndex);
				} else {
					mSlideView.ScrollSlideToXPosition(mCurrentSlideIndex * displaymetrics.widthPixels,
							mCurrentSlideIndex);
				}
				mMainLabel.setText("Slide " + (mCurrentSlideIndex + 1) + " of " + mSlideList.size());
				playVideoForSlide();
				if (serverSocket != null) {
					serverSocket.sendCommandToClients("slide:" + mChapterIndex + ":" + mCurrentSlideIndex);
				}
			}
		}
	}

	/**
	 * Advances only while not on the last slide: with 5 slides the index stops at 4. Used by the
	 * next button and by the end of a video.
	 */
	private void gotoNextSlide() {
		if (mCurrentSlideIndex < mSlideList.size() - 1) {
			mCurrentSlideIndex++;
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			if (mFilmstripViewTop.getVisibility() == View.VISIBLE) {
				mSlideView.ScrollSlideToXPosition(mCurrentSlideIndex * (displaymetrics.widthPixels / 3),
						mCurrentSlideIndex);
			} else {
				mSlideView.ScrollSlideToXPosition(mCurrentSlideIndex * displaymetrics.widthPixels,
						mCurrentSlideIndex);
			}
			mMainLabel.setText("Slide " + (mCurrentSlideIndex + 1) + " of " + mSlideList.size());
			playVideoForSlide();
			if (serverSocket != null) {
				serverSocket.sendCommandToClients("slide:" + mChapterIndex + ":" + mCurrentSlideIndex);
			}
		}
	}

	/**
	 * Only the first BACK event of a press is handled here (repeat count 0); with the list visible
	 * it closes the client list or falls to default handling, and on the slide view it returns to
	 * the chapter list when chapters exist. Every other key goes to default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (mMainListView.getVisibility() == View.VISIBLE)) {
			if (mShowingConnectedClients) {
				mMainSlideView.setVisibility(View.VISIBLE);
				mMainListView.setVisibility(View.GONE);
				mShowingConnectedClients = false;

				// Update the title bar
				mMainLabel.setText("Slide " + (mCurrentSlideIndex + 1) + " of " + mSlideList.size());
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (mChapterStrings.size() > 0) { // if the presentation has chapters
				mMainSlideView.setVisibility(View.GONE);
				mMainListView.setVisibility(View.VISIBLE);
				mMainLabel.setText("Select Chapter:");
				this.setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, mChapterStrings));
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}

	/**
	 * Appends the name attribute of each chapter element to mChapterStrings. Returns false only
	 * when the file could not be read or parsed, and true otherwise whether or not chapters exist;
	 * callers look at the list size instead.
	 */
	private boolean parseChaptersFromXML(String filepath) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A missing file throws FileNotFoundException, an IOException, so doc stays null and
			// the method returns false.
			try (InputStream input = new FileInputStream(filepath + "presentation.xml")) {
				doc = db.parse(input);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		if (doc == null) {
			return false;
		}
		doc.getDocumentElement().normalize();

		// Chapters are collected at any depth in document order, the same order parseSlidesFromXML
		// uses when indexing chapters, so a list position maps to the right chapter.
		NodeList nodeLst = doc.getElementsByTagName("chapter");
		if (nodeLst.getLength() > 0) {
			for (int i = 0; i < nodeLst.getLength(); i++) {
				NamedNodeMap chapterattrs = nodeLst.item(i).getAttributes();
				mChapterStrings.add(chapterattrs.getNamedItem("name").getNodeValue());
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Parses the stream, closing it, and appends one map per slide element to mSlideList; callers
	 * clear the list first when needed. Returns false when parsing fails or the chosen chapter has
	 * no children, and true when the node list is non-empty.
	 */
	private boolean parseSlidesFromXML(InputStream input, int chapterIndex) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			try (InputStream in = input) {
				doc = db.parse(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		if (doc == null) {
			return false;
		}
		doc.getDocumentElement().normalize();

		// Reset first so a background from an earlier parse does not carry over into this one.
		mPresentationBackground = "";
		if (doc.getDocumentElement().hasAttribute("commonBackground")) {
			mPresentationBackground = doc.getDocumentElement().getAttribute("commonBackground");
		}

		NodeList nodeLst = null;
		// The root's commonBackground applies unless the chosen chapter has its own, which
		// overrides it.
		String commonBackground = mPresentationBackground;
		if (chapterIndex < 0) {
			// if chapterIndex is less than 0, then this is a presentation with
			// no chapters
			nodeLst = doc.getElementsByTagName("slide");
		} else {
			NodeList chapterNodeList = doc.getElementsByTagName("chapter");
			// A chapter's child nodes include whitespace text nodes, which the slide loop skips by
			// node type; a chapter with no children leaves nodeLst null and the method returns
			// false.
			if (chapterNodeList.item(chapterIndex).hasChildNodes()) {
				nodeLst = chapterNodeList.item(chapterIndex).getChildNodes();
				if (chapterNodeList.item(chapterIndex).hasAttributes()) {
					try {
						if (chapterNodeList.item(chapterIndex).getAttributes().getNamedItem("commonBackground") != null) {
							commonBackground = chapterNodeList.item(chapterIndex).getAttributes()
									.getNamedItem("commonBackground").getNodeValue();
						}
					} catch (DOMException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// prepend a / if necessary
		if (!commonBackground.startsWith("/") && commonBackground.length() > 0) {
			// For example "bg.jpg" becomes "/bg.jpg"; an empty value stays empty so callers can
			// test its length.
			commonBackground = "/" + commonBackground;
		}

		mPresentationBackground = commonBackground;

		if (nodeLst == null) {
			return false;
		}

		if (nodeLst.getLength() > 0) {
			// loop through each slide
			for (int i = 0; i < nodeLst.getLength(); i++) {
				Node currentSlideNode = nodeLst.item(i);
				if (currentSlideNode.getNodeType() == Node.ELEMENT_NODE) {
					Element currentSlideElement = (Element) currentSlideNode;

					HashMap<String, String> map = new HashMap<String, String>();

					// determine the kind of slide
					if (currentSlideElement.getElementsByTagName("text").getLength() > 0) {
						String slideText = "";
						String notes = "";
						String fontstyle = "";
						String background = "";
						slideText = currentSlideElement.getElementsByTagName("text").item(0).getTextContent();
						if (currentSlideElement.getElementsByTagName("text").item(0).hasAttributes()) {
							Node fontNode = currentSlideElement.getElementsByTagName("text").item(0).getAttributes()
									.getNamedItem("font");
							if (fontNode != null) {
								fontstyle = currentSlideElement.getElementsByTagName("text").item(0).getAttributes()
										.getNamedItem("font").getNodeValue();
							}
						}

						if (currentSlideElement.getElementsByTagName("note").getLength() > 0) {
							notes = currentSlideElement.getElementsByTagName("note").item(0).getTextContent();
						}

						map.put("slideType", "text");
						map.put("text", slideText);
						map.put("note", notes);
						map.put("font", fontstyle);

						// build background
						String templatebackground = currentSlideElement.getAttribute("background");
						// DOM getAttribute returns an empty string for an absent attribute, so an
						// empty background means the slide has none of its own.
						if (templatebackground != null && templatebackground.length() > 0) {
							background = currentSlideElement.getAttribute("background");
						}
						// prepend a / if necessary
						if (!background.startsWith("/") && background.length() > 0) {
							background = "/" + background;
						}
						map.put("background", background);
						map.put("commonBackground", commonBackground);
					} else if (currentSlideElement.getElementsByTagName("image").getLength() > 0) {
						String imagePath = "";
						String notes = "";
						// Used when the image element has no maxScreenFill attribute.
						String maxFill = "100%";
						String backgroundColor = "";
						String background = "";
						if (currentSlideElement.getElementsByTagName("image").getLength() > 0) {
							if (currentSlideElement.getElementsByTagName("image").item(0).hasAttributes()) {
								// When the image element has any attributes, src must be among
								// them; the path always gets a leading "/" below.
								imagePath = currentSlideElement.getElementsByTagName("image").item(0).getAttributes()
										.getNamedItem("src").getNodeValue();
								Node maxFillNode = currentSlideElement.getElementsByTagName("image").item(0)
										.getAttributes().getNamedItem("maxScreenFill");
								if (maxFillNode != null) {
									maxFill = currentSlideElement.getElementsByTagName("image").item(0).getAttributes()
											.getNamedItem("maxScreenFill").getNodeValue();
								}
								Node backgroundColorNode = currentSlideElement.getElementsByTagName("image").item(0)
										.getAttributes().getNamedItem("backgroundColor");
								if (backgroundColorNode != null) {
									backgroundColor = currentSlideElement.getElementsByTagName("image").item(0)
											.getAttributes().getNamedItem("backgroundColor").getNodeValue();
								}
							}
						}

						if (currentSlideElement.getElementsByTagName("note").getLength() > 0) {
							notes = currentSlideElement.getElementsByTagName("note").item(0).getTextContent();
						}

						map.put("slideType", "image");
						// prepend a / if necessary
						if (!imagePath.startsWith("/")) {
							imagePath = "/" + imagePath;
						}
						map.put("image", imagePath);
						map.put("note", notes);
						map.put("fill", maxFill);
						map.put("backgroundColor", backgroundColor);

						// build background
						String templatebackground = currentSlideElement.getAttribute("background");
						if (templatebackground != null && templatebackground.length() > 0) {
							background = currentSlideElement.getAttribute("background");
						}
						// prepend a / if necessary
						if (!background.startsWith("/") && background.length() > 0) {
							background = "/" + background;
						}
						map.put("background", background);
						map.put("commonBackground", commonBackground);
					} else if (currentSlideElement.getElementsByTagName("bibleVerse").getLength() > 0) {
						String book = "";
						String chapter = "";
						String verse = "";
						// Fixed default used when the bibleVerse element has no translation
						// attribute.
						String translation = "HCSB";
						String notes = "";
						String background = "";

						// book, chapter and verse are required attributes of a bibleVerse element.
						book = currentSlideElement.getElementsByTagName("bibleVerse").item(0).getAttributes()
								.getNamedItem("book").getNodeValue();
						chapter = currentSlideElement.getElementsByTagName("bibleVerse").item(0).getAttributes()
								.getNamedItem("chapter").getNodeValue();
						verse = currentSlideElement.getElementsByTagName("bibleVerse").item(0).getAttributes()
								.getNamedItem("verse").getNodeValue();
						Node translationNode = currentSlideElement.getElementsByTagName("bibleVerse").item(0)
								.getAttributes().getNamedItem("translation");
						if (translationNode != null) {
							translation = currentSlideElement.getElementsByTagName("bibleVerse").item(0)
									.getAttributes().getNamedItem("translation").getNodeValue();
						}

						if (currentSlideElement.getElementsByTagName("note").getLength() > 0) {
							notes = currentSlideElement.getElementsByTagName("note").item(0).getTextContent();
						}

						map.put("slideType", "bibleVerse");
						map.put("book", book);
						map.put("note", notes);
						map.put("chapter", chapter);
						map.put("verse", verse);
						map.put("translation", translation);

						// build background
						String templatebackground = currentSlideElement.getAttribute("background");
						if (templatebackground != null && templatebackground.length() > 0) {
							background = currentSlideElement.getAttribute("background");
						}
						// prepend a / if necessary
						if (!background.startsWith("/") && background.length() > 0) {
							background = "/" + background;
						}
						map.put("background", background);
						map.put("commonBackground", commonBackground);

					} else if (currentSlideElement.getElementsByTagName("video").getLength() > 0) {
						String imagePath = "";
						String notes = "";
						// Start defaults to "0" so playVideoForSlide can always parse it; an empty
						// end means the video is not auto-advanced.
						String start = "0";
						String end = "";
						String background = "";
						if (currentSlideElement.getElementsByTagName("video").getLength() > 0) {
							if (currentSlideElement.getElementsByTagName("video").item(0).hasAttributes()) {
								imagePath = currentSlideElement.getElementsByTagName("video").item(0).getAttributes()
										.getNamedItem("src").getNodeValue();
								Node startNode = currentSlideElement.getElementsByTagName("video").item(0)
										.getAttributes().getNamedItem("startTime");
								if (startNode != null) {
									start = currentSlideElement.getElementsByTagName("video").item(0).getAttributes()
											.getNamedItem("startTime").getNodeValue();
								}
								Node endNode = currentSlideElement.getElementsByTagName("video").item(0).getAttributes()
										.getNamedItem("endTime");
								if (endNode != null) {
									end = currentSlideElement.getElementsByTagName("video").item(0).getAttributes()
											.getNamedItem("endTime").getNodeValue();
								}
							}
						}

						if (currentSlideElement.getElementsByTagName("note").getLength() > 0) {
							notes = currentSlideElement.getElementsByTagName("note").item(0).getTextContent();
						}

						map.put("slideType", "video");
						// prepend / if necessary
						if (!imagePath.startsWith("/")) {
							imagePath = "/" + imagePath;
						}
						map.put("video", imagePath);
						map.put("note", notes);
						map.put("start", start);
						map.put("end", end);

						// build background
						String templatebackground = currentSlideElement.getAttribute("background");
						if (templatebackground != null && templatebackground.length() > 0) {
							background = currentSlideElement.getAttribute("background");
						}
						// prepend a / if necessary
						if (!background.startsWith("/") && background.length() > 0) {
							background = "/" + background;
						}
						map.put("background", background);
						map.put("commonBackground", commonBackground);

					}
					// Maps are appended in node order, keeping each slide's list index equal to
					// its position in the scroll view.
					mSlideList.add(map);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	void downloadFile(String fileUrl) {

		URL myFileUrl = null;
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			conn.getContentLength();
			InputStream is = conn.getInputStream();

			BitmapFactory.decodeStream(is);
			mHandler.post(new Runnable() {
				public void run() {
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a chapter list click loads slides; while the client list is showing a click does
	 * nothing more than the default. The clicked position is the chapter index, since
	 * mChapterStrings follows document order.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (!mShowingConnectedClients) {
			// we need to show the slides of the selected chapter
			mChapterIndex = position;
			mCurrentSlideIndex = 0;
			// Earlier chapter's slides are cleared because parseSlidesFromXML appends.
			mSlideList.clear();

			boolean drawable = false;

			try {
				drawable = parseSlidesFromXML(new FileInputStream(mDiscussionFilePath + "presentation.xml"), position);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (drawable) {
				mMainSlideView.setVisibility(View.VISIBLE);
				mMainListView.setVisibility(View.GONE);

				// initialize the slide scrollview
				mSlideView.RemoveSlidesFromScrollview();
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;
				int height = displaymetrics.heightPixels;
				mSlideView.setFeatureItems(mSlideList, mDiscussion, width, height, true);
				mSlideView.ScrollSlideToXPosition(0, 0);
				mMainLabel.setText("Slide 1 of " + mSlideList.size());

				final File backgroundFile = new File(mDiscussionFilePath + mPresentationBackground);
				if (backgroundFile.exists() && mPresentationBackground.length() > 0) {
					mMainWindow.setBackgroundDrawable(Drawable.createFromPath(mDiscussionFilePath + mPresentationBackground));
				}
				// check for notes
				showNotesForSlide();
			}
		}
	}

	/**
	 * Setup can run again here because disconnectEverything reset mConnected and
	 * mServerEstablished when the activity stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// the server went down when the screen stopped: serve the members again
		new SetupServerTask().execute("do it");
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			disconnectEverything();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
	}

	private Drawable drawable_from_url(String url, String src_name) throws java.net.MalformedURLException,
			java.io.IOException {
		return Drawable.createFromStream(((java.io.InputStream) new java.net.URL(url).getContent()), src_name);
	}

	/**
	 * A video view whose measured size is always the width and height passed to its first
	 * constructor, whatever the parent's measure specs say.
	 */
	public class VideoSlidePlayer extends VideoView {

		private int width;
		private int height;

		public VideoSlidePlayer(Context context, int w, int h) {
			super(context);
			width = w;
			height = h;
		}

		public VideoSlidePlayer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(width, height);
		}
	}

	/**
	 * Names reported by clients, changed only on the UI thread through mHandler.post; repeated
	 * names are kept as they are.
	 */
	private List<String> mClientNames;

	/**
	 * Appends the name and shows the new count on the show_connected2 button, e.g. "3" after the
	 * third client.
	 */
	public void addClientNameToClientList(String name) {
		mClientNames.add(name);
		Button aButton = (Button) findViewById(R.id.show_connected2);
		aButton.setText(mClientNames.size() + "");
	}

	/**
	 * Plain-text, line-based protocol on TCP port 9876. The server sends
	 * "welcome:discussion:chapter:slide" on connect and then "slide:chapter:slide" on each change;
	 * a client sends "client_connected:name".
	 */
	public class ServerSocketApp {

		/**
		 * PrintWriters for the connected clients, added on the UI thread and read by
		 * sendCommandToClients, which is also called from the UI thread.
		 */
		ArrayList clientOutputStreams;
		ServerSocket serverSock;

		public void addClientToList(PrintWriter socket) {
			clientOutputStreams.add(socket);
		}

		/**
		 * One thread per client reads its lines until the stream ends or fails.
		 */
		public class ClientHandler implements Runnable {
			BufferedReader reader;
			Socket sock;

			public ClientHandler(Socket clientSocket) {
				try {
					sock = clientSocket;
					InputStreamReader isReader = new InputStreamReader(sock.getInputStream());
					reader = new BufferedReader(isReader);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			public void run() {
				String message;
				try {
					while ((message = reader.readLine()) != null) {
						System.out.println("read :" + message);
						if (message.startsWith("client_connected:")) {
							// Limit -1 keeps trailing empty fields, so "client_connected:" still
							// yields a second element (an empty name); "client_connected:tablet"
							// gives "tablet".
							final String[] message_array = message.split(":", -1);
							// Posted because addClientNameToClientList changes a view and must run
							// on the UI thread.
							mHandler.post(new Runnable() {
								public void run() {
									addClientNameToClientList(message_array[1]);
								}
							});
						}
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Runs the accept loop on its own thread. closeAllClients closing serverSock makes accept
		 * throw, and the isClosed check then ends the loop.
		 */
		private void createServerSocket() {
			// A fresh list on each server start, so writers from a previous session are not
			// reused.
			clientOutputStreams = new ArrayList();
			new Thread() {
				public void run() {
					try {
						serverSock = new ServerSocket(9876);

						while (!serverSock.isClosed()) {
							try {
								Socket clientSocket = serverSock.accept();
								// Auto-flush is on, so every println reaches the client at once.
								final PrintWriter writer = new PrintWriter(clientSocket.getOutputStream(), true);
								// The greeting carries the current chapter and slide so a client
								// joining mid-presentation can catch up.
								writer.println("welcome:" + mDiscussion + ":" + mChapterIndex + ":"
										+ mCurrentSlideIndex);
								mHandler.post(new Runnable() {
									public void run() {
										addClientToList(writer);
									}
								});
								Thread t = new Thread(new ClientHandler(clientSocket));
								t.start();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * Writes one line to each client; PrintWriter does not throw on write errors, so one
		 * dropped client does not stop the others.
		 */
		private void sendCommandToClients(String str) {
			if (clientOutputStreams.size() > 0) {
				for (int i = 0; i < clientOutputStreams.size(); i++) {
					PrintWriter socketWriter = (PrintWriter) clientOutputStreams.get(i);
					socketWriter.println(str);
				}
			}
		}

		/**
		 * Closes the listening socket first so no new client is accepted, then each writer;
		 * closing a socket's output stream closes that socket, which ends its reader thread.
		 */
		private void closeAllClients() {
			try {
				serverSock.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < clientOutputStreams.size(); i++) {
				PrintWriter socketWriter = (PrintWriter) clientOutputStreams.get(i);
				try {
					socketWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}

package com.ixnonia.android.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import publisher.PublisherServer;

/** What the tests and the start share: the device and its stand-ins, the launcher, waiting. */
public abstract class AppTestSupport {

	/** Background tasks started and not yet ended, with what they posted to the main looper. */
	private static final AtomicInteger tasks = new AtomicInteger();

	/**
	 * Starts the publisher's stand-in, gives the device an empty SD card at a fixed place, and
	 * counts the app's background tasks as they pass to the executor that AsyncTask.execute uses.
	 */
	@Before
	public void setUpDevice() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
		PublisherServer.start(Integer.getInteger("http.proxyPort"), new File("stubs/publisher/site"));
		File card = new File("target/sdcard");
		delete(card);
		card.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(card.getAbsoluteFile().toPath());
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** Starts the app and waits for its start-up downloads. */
	public static PresenterApp launchWithLibrary() throws Exception {
		final PresenterApp app = (PresenterApp) launch();
		waitFor(() -> app.mCoverFlow.getCount() == 3 && downloadsDone());
		return app;
	}

	/** True when no download runs or waits, and the main looper has handled what they posted. */
	public static boolean downloadsDone() {
		return tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Taps the cover of the discussion in the Library. */
	public static void tapCover(PresenterApp app, String fileName) {
		app.findViewById(R.id.librarybutton).performClick();
		for (int i = 0; i < app.mDiscussionList.size(); i++) {
			if (app.mDiscussionList.get(i).get("fileName").equals(fileName)) {
				app.mCoverFlow.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(fileName);
	}

	/** Opens the discussion from the Library as its leader. */
	public static SlideScreen present(String fileName) throws Exception {
		final PresenterApp app = launchWithLibrary();
		tapCover(app, fileName);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return follow(app, SlideScreen.class);
	}

	/** Connects the device to a WiFi network, or to none. */
	public static void network(boolean wifi, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static final List<ActivityController<?>> running = new ArrayList<ActivityController<?>>();

	/** Starts an activity as Android does; tearDownDevice stops it. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		running.add(controller);
		return controller.get();
	}

	/** Stops the activity as Android does when another screen covers it, then brings it back. */
	public static void stopAndReturn(Activity activity) {
		for (ActivityController<?> controller : running) {
			if (controller.get() == activity) {
				controller.pause().stop().restart().resume();
			}
		}
	}

	/** Writes a discussion's presentation.xml into the data folder on the SD card. */
	public static void writePresentation(String name, String xml) throws IOException {
		File folder = new File("target/sdcard/pureenjoyment", name);
		folder.mkdirs();
		Files.write(new File(folder, "presentation.xml").toPath(), xml.getBytes());
	}

	/** Opens SlideScreen on a discussion kept in the data folder, as the Library does. */
	public static SlideScreen presentKept(String name) {
		return start(SlideScreen.class, new Intent(RuntimeEnvironment.getApplication(), SlideScreen.class).putExtra("discussion", name));
	}

	/** Stops the activities that the test started, as Android does when they leave the screen. */
	@After
	public void tearDownDevice() {
		for (ActivityController<?> controller : running) {
			controller.pause().stop();
		}
		running.clear();
	}

	/** Starts the activity that the manifest names as launcher, as Android does. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Starts the activity that the given one asked for last. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return start(expected, next);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			idle();
			Thread.sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

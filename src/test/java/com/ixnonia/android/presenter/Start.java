package com.ixnonia.android.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not part of the test run: starts the launcher activity with the publisher's
 * stand-in running, taps the views named in -Dclicks (comma separated id names or tags, NAME:N for
 * the Nth item of a list or the cover strip; an activity that a tap starts is started too), then
 * saves target/screen.png and prints the texts of the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		settle(activity);
		for (String name : System.getProperty("clicks", "").split(",")) {
			if (name.isEmpty()) {
				continue;
			}
			String[] target = name.split(":");
			int id = target[0].equals("list") ? android.R.id.list
					: activity.getResources().getIdentifier(target[0], "id", activity.getPackageName());
			View view = id != 0 ? activity.findViewById(id) : activity.getWindow().getDecorView().findViewWithTag(target[0]);
			if (target.length > 1) {
				int position = Integer.parseInt(target[1]);
				((AdapterView<?>) view).performItemClick(null, position, position);
			} else {
				view.performClick();
			}
			settle(activity);
			android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null) {
				activity = follow(activity, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
				settle(activity);
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + activity.getClass().getSimpleName() + " (target/screen.png)");
		print(root);
	}

	/** Waits for the downloads, then draws a second of frames, so that scrolls run as on a device. */
	private static void settle(Activity activity) throws Exception {
		waitFor(() -> downloadsDone());
		View root = activity.getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(frame);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

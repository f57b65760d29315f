package com.sap.twogoandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Starts the app the way Android does, with Robolectric as its host and the backend stand-in on this machine:
 * the Application of the manifest, then its MAIN/LAUNCHER activity, carried to its first screen. Prints the texts
 * of that screen and saves its picture as target/first-screen.png. Not part of the default test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend backend = Backend.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity screen = null;
			for (Intent next = launch; next != null; next = shadowOf(screen).getNextStartedActivity()) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, next).setup().get();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			View root = screen.getWindow().getDecorView();
			System.out.println("First screen: " + screen.getClass().getName());
			print(root);
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			File file = new File("target/first-screen.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + file.getAbsolutePath());
		} finally {
			backend.stop();
		}
	}

	private static void print(View view) throws Exception {
		// of a pager's pages, the current one alone is on the screen
		if (!view.isShown() || view.getParent() instanceof ViewPager
				&& (int) ReflectionHelpers.getField(view.getLayoutParams(), "position") != ((ViewPager) view.getParent()).getCurrentItem()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			String page = url.substring(url.lastIndexOf('/') + 1).replace(".html", "");
			Context context = view.getContext();
			try (InputStream in = context.getResources().openRawResource(context.getResources().getIdentifier(page, "raw", context.getPackageName()))) {
				System.out.println("  " + Html.fromHtml(new String(in.readAllBytes(), StandardCharsets.UTF_8), 0).toString().trim().replaceAll("\\s*\n\\s*", "\n  "));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

package org.solmerex.medardroid;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import imageserver.ImageServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the stand-in image server behind the proxy settings and runs Medard as a user does. */
class AppRun {
	static HttpServer server;

	/**
	 * Port 0 lets the system pick a free port. The proxy properties send the app's plain HTTP
	 * requests to this local server with their URLs unchanged; only http.* is set, so HTTPS
	 * requests would not reach it.
	 */
	static void startServer() throws IOException {
		server = ImageServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	static void stopServer() {
		server.stop(0);
	}

	/** Launches Medard and waits until its first map is shown. */
	static ActivityController<Medard> launch() {
		ActivityController<Medard> controller = Robolectric.buildActivity(Medard.class).setup();
		Medard medard = controller.get();
		// The initial progress dialog is cleared once the first map is shown.
		waitFor(() -> medard.initialProgressDialog == null);
		return controller;
	}

	/** Runs the main looper until the condition holds, the background tasks running meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		// The deadline is 20 seconds. When it passes, this throws an AssertionError, which
		// waitForMap catches.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idle() runs the tasks posted to the main looper, and the short sleep lets background
			// downloads progress between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The bitmap that the map view shows. */
	static Bitmap shownMap(Medard medard) {
		return ((BitmapDrawable) ((ImageView) medard.findViewById(R.id.mapView)).getDrawable()).getBitmap();
	}

	/** Checks that the map is the stand-in's drawing of that size and colour at that frame. */
	static void assertMap(Bitmap map, int width, int height, int colour, int frame) {
		assertEquals(width + "x" + height, map.getWidth() + "x" + map.getHeight());
		// This matches the server's bar position. For width 240 and frame 36, bar = 36 * 236 / 72
		// = 118, so pixels 118 to 121 are white; pixel 119 is checked, and pixel (118 + 120) % 240
		// = 238 must be the map colour.
		int bar = frame * (width - 4) / 72;
		assertColour(colour, map.getPixel((bar + width / 2) % width, height / 2));
		assertColour(Color.WHITE, map.getPixel(bar + 1, height / 2));
	}

	/** Waits until the map view shows the stand-in's drawing of that size and colour at that frame. */
	static void waitForMap(Medard medard, int width, int height, int colour, int frame) {
		// The lambda can't assign a local variable, so the last failure is kept in an array.
		AssertionError[] last = {null};
		try {
			waitFor(() -> {
				try {
					assertMap(shownMap(medard), width, height, colour, frame);
					return true;
				} catch (AssertionError | NullPointerException e) {
					last[0] = new AssertionError(e);
					return false;
				}
			});
		} catch (AssertionError timedOut) {
			// Rethrowing the last mismatch, rather than "timed out", puts the colour or size seen
			// into the failure message.
			throw last[0];
		}
	}

	/** Colours match within what JPEG compression changes. */
	static void assertColour(int expected, int actual) {
		int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		// 24 is the sum of the three channel differences, for example 8 per channel.
		if (diff > 24) {
			throw new AssertionError(String.format("colour %06x, expected %06x", actual & 0xffffff, expected & 0xffffff));
		}
	}
}

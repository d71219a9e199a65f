/*
 * Drives the Medard activity under Robolectric against the local image server and checks what a
 * user sees: the first map and its date, playback, the area and variable spinners, the slider, the
 * disk cache, the cleanup on close and the menu. One server runs for the whole class, and the
 * proxy properties set up in AppRun route the app's requests to it. Each test launches a fresh
 * activity and waits for its first map before acting.
 */
package org.solmerex.medardroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the app does, run from Medard against the stand-in image server. */
@RunWith(RobolectricTestRunner.class)
public class MedardTest {
	/**
	 * Opaque form of the server's precip colour (30, 90, 220), so a map in this colour came from a
	 * precipitation request.
	 */
	static final int PRECIPITATION = 0xff1e5adc;

	/**
	 * One server for every test in the class; AppRun also points the JVM proxy properties at its
	 * port.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppRun.stopServer();
	}

	/** The time of a frame: its offset in hours from the run of the forecast that the maps come from. */
	static String pragueTime(Medard medard, int frame) {
		// A frame is that many hours after the init date, shown in Prague time; the string must
		// match the date view's text exactly.
		Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		expected.setTimeInMillis(medard.mapMgr.modifiedInitDate.getTimeInMillis() + frame * 3600000L);
		return DateFormat.format("EEEE dd MMM , k:mm", expected).toString();
	}

	@Test
	public void startShowsTheCurrentMap() {
		Medard medard = AppRun.launch().get();

		assertEquals(View.VISIBLE, medard.findViewById(R.id.mainLayout).getVisibility());
		// Launch has already waited for the initializing dialog to be dropped, so the latest
		// dialog is that one and it is no longer showing.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(medard.getString(R.string.initializing), shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		int frame = medard.selectedFrame;
		// 240x160 is the server's size for domain "2", the area shown at start.
		AppRun.assertMap(AppRun.shownMap(medard), 240, 160, PRECIPITATION, frame);
		assertEquals(pragueTime(medard, frame), ((TextView) medard.findViewById(R.id.dateView)).getText().toString());
		SeekBar seekBar = medard.findViewById(R.id.seekBar1);
		assertEquals(frame, seekBar.getProgress());
		// Both progress marks start on the current frame.
		assertEquals(frame, seekBar.getSecondaryProgress());
	}

	@Test
	public void playStepsThroughFramesUntilToggledOff() {
		Medard medard = AppRun.launch().get();
		// 300 ms between frames keeps the test short while leaving the limit checked below well
		// clear of it.
		medard.animationWait = 300;
		// Three frames ahead, wrapping at 72: from frame 70 this gives frame 1.
		int third = (medard.selectedFrame + 3) % 72;
		ToggleButton play = medard.findViewById(R.id.playButton);
		TextView dateView = medard.findViewById(R.id.dateView);
		// Longest single idle of the main looper, to show that the wait between frames does not
		// block the UI thread.
		long[] longestIdle = {0};

		play.performClick();
		AppRun.waitFor(() -> {
			long start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			longestIdle[0] = Math.max(longestIdle[0], System.currentTimeMillis() - start);
			return dateView.getText().toString().equals(pragueTime(medard, third));
		});
		AppRun.assertMap(AppRun.shownMap(medard), 240, 160, PRECIPITATION, third);
		// 200 ms is under the 300 ms frame wait, so a blocking sleep on the UI thread would fail
		// here.
		assertTrue("the UI thread waited " + longestIdle[0] + " ms", longestIdle[0] < 200);

		// Off and straight on again while the old player finishes its frame, then off.
		play.performClick();
		// Turning play back on before the old player ends must leave one player running, which the
		// next wait sees advancing two more frames.
		play.performClick();
		AppRun.waitFor(() -> medard.selectedFrame == (third + 2) % 72);
		play.performClick();
		AppRun.waitFor(() -> medard.play == null);
		int stopped = medard.selectedFrame;
		// Three frame waits, 900 ms, with no change prove that playback has really stopped.
		long until = System.currentTimeMillis() + 3 * medard.animationWait;
		AppRun.waitFor(() -> medard.selectedFrame != stopped || System.currentTimeMillis() > until);
		assertEquals(stopped, medard.selectedFrame);
	}

	@Test
	public void areaSpinnerLoadsTheChosenArea() {
		Medard medard = AppRun.launch().get();

		((Spinner) medard.findViewById(R.id.areaSpinner)).setSelection(Domain.Europe.ordinal());
		// Europe maps are 320x240, the server's size for domain "1".
		AppRun.waitForMap(medard, 320, 240, PRECIPITATION, medard.selectedFrame);
	}

	@Test
	public void variableSpinnerLoadsAirQualityWithTheQDomain() {
		Medard medard = AppRun.launch().get();

		((Spinner) medard.findViewById(R.id.variableSpinner)).setSelection(Variable.Ozone.ordinal());
		// Ozone is drawn only on "q" domains and in (140, 60, 200), so this map proves the app
		// asked for the air-quality domain; the size stays 240x160.
		AppRun.waitForMap(medard, 240, 160, 0xff8c3cc8, medard.selectedFrame);
	}

	@Test
	public void sliderMovesTheDateAndLoadsItsFrameWhenLetGo() {
		Medard medard = AppRun.launch().get();
		SeekBar seekBar = medard.findViewById(R.id.seekBar1);
		// Ten frames ahead, wrapping at 72.
		int frame = (medard.selectedFrame + 10) % 72;

		// Moving the slider changes the date at once, while the map waits for the touch to end.
		seekBar.setProgress(frame);
		assertEquals(pragueTime(medard, frame), ((TextView) medard.findViewById(R.id.dateView)).getText().toString());
		// setProgress does not end a touch, so the listener is called by hand to trigger the load.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		AppRun.waitForMap(medard, 240, 160, PRECIPITATION, frame);
	}

	@Test
	public void mapsComeFromTheCacheAndAFailedDownloadClearsTheMap() throws Exception {
		Medard medard = AppRun.launch().get();
		int frame = medard.selectedFrame;
		String proxyPort = System.getProperty("http.proxyPort");
		// Port 1 makes every download fail, so any map returned must come from the cache.
		System.setProperty("http.proxyPort", "1"); // the server out of reach
		try {
			AppRun.assertMap(medard.mapMgr.getBitmap(Domain.CzechRepublic, Variable.Precipitation, frame), 240, 160, PRECIPITATION, frame);
			// A new MapMgr over the same directory reads the shown frame from disk.
			MapMgr restarted = new MapMgr(medard.getCacheDir());
			AppRun.assertMap(restarted.getBitmap(Domain.CzechRepublic, Variable.Precipitation, frame), 240, 160, PRECIPITATION, frame);
			// The Europe map was never downloaded, so with the server out of reach the call
			// throws.
			assertThrows(IOException.class, () -> restarted.getBitmap(Domain.Europe, Variable.Precipitation, frame));

			SeekBar seekBar = medard.findViewById(R.id.seekBar1);
			seekBar.setProgress((frame + 1) % 72);
			shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
			// A frame that is not cached fails to download and the map view is left without a
			// bitmap.
			AppRun.waitFor(() -> AppRun.shownMap(medard) == null);
		} finally {
			// Restores the port so later tests reach the server again.
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	@Test
	public void closingDeletesCacheFilesOlderThanFiveDays() throws Exception {
		ActivityController<Medard> controller = AppRun.launch();
		File cacheDir = controller.get().getCacheDir();
		// The name follows the cache's pattern of date code, domain, variable and offset; six days
		// old is past the five-day limit and four is within it.
		File old = new File(cacheDir, codeDaysAgo(6) + "-2-precip-0");
		File recent = new File(cacheDir, codeDaysAgo(4) + "-2-precip-0");
		old.createNewFile();
		recent.createNewFile();

		// Cleanup runs as the activity closes.
		controller.pause().stop().destroy();
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	/**
	 * Date code of the hour the given number of days back, as yyMMdd_HH, each field zero-padded.
	 */
	static String codeDaysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -days);
		// Calendar months count from 0, hence the plus one.
		return String.format("%d%02d%02d_%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void menuOpensTheWebsiteAndTheAboutDialog() {
		Medard medard = AppRun.launch().get();
		RoboMenu menu = new RoboMenu(medard);
		// Fills the menu the same way the activity's options menu is filled.
		medard.onCreateOptionsMenu(menu);

		// The first item opens the website through a view intent.
		medard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		Intent intent = shadowOf(medard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://medard-online.cz/", intent.getDataString());

		// The second item shows the about dialog with the app's description.
		medard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(medard.getString(R.string.about), shadowOf(about).getTitle().toString());
		assertEquals(medard.getString(R.string.description), shadowOf(about).getMessage().toString());
	}
}

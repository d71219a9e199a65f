package org.solmerex.medardroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's jobs, run from Medard against the stand-in image server. */
@RunWith(RobolectricTestRunner.class)
public class MedardTest {
	static final int PRECIPITATION = 0xff1e5adc;

	@BeforeClass
	public static void startServer() throws Exception {
		AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppRun.stopServer();
	}

	static String pragueTime(Medard medard, int frame) {
		Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		expected.setTimeInMillis(medard.mapMgr.initDate.getTimeInMillis() + frame * 3600000L);
		return DateFormat.format("EEEE dd MMM , k:mm", expected).toString();
	}

	@Test
	public void startShowsTheCurrentMap() {
		Medard medard = AppRun.launch().get();

		assertEquals(View.VISIBLE, medard.findViewById(R.id.mainLayout).getVisibility());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(medard.getString(R.string.initializing), shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		int frame = medard.selectedFrame;
		AppRun.assertMap(AppRun.shownMap(medard), 240, 160, PRECIPITATION, frame);
		assertEquals(pragueTime(medard, frame), ((TextView) medard.findViewById(R.id.dateView)).getText().toString());
		SeekBar seekBar = medard.findViewById(R.id.seekBar1);
		assertEquals(frame, seekBar.getProgress());
		assertEquals(frame, seekBar.getSecondaryProgress());
	}

	@Test
	public void playStepsThroughFramesUntilToggledOff() {
		Medard medard = AppRun.launch().get();
		medard.animationWait = 10;
		int third = (medard.selectedFrame + 3) % 72;
		ToggleButton play = medard.findViewById(R.id.playButton);
		TextView dateView = medard.findViewById(R.id.dateView);

		play.performClick();
		AppRun.waitFor(() -> dateView.getText().toString().equals(pragueTime(medard, third)));
		AppRun.assertMap(AppRun.shownMap(medard), 240, 160, PRECIPITATION, third);

		play.performClick();
		AppRun.waitFor(() -> medard.play == null);
	}
}

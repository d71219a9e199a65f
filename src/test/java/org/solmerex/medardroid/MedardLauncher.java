package org.solmerex.medardroid;

import android.graphics.Bitmap;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a user does here: the stand-in image server running, Medard launched
 * under Robolectric. Run with: mvn test -Dtest=MedardLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class MedardLauncher {
	@Test
	public void start() throws Exception {
		AppRun.startServer();
		// launch() returns only after the first map is shown, so the values printed describe that
		// first screen.
		Medard medard = AppRun.launch().get();
		Bitmap map = AppRun.shownMap(medard);
		System.out.println("Date:     " + ((TextView) medard.findViewById(R.id.dateView)).getText());
		System.out.println("Area:     " + ((Spinner) medard.findViewById(R.id.areaSpinner)).getSelectedItem());
		System.out.println("Variable: " + ((Spinner) medard.findViewById(R.id.variableSpinner)).getSelectedItem());
		System.out.println("Frame:    " + medard.selectedFrame);
		System.out.println("Map:      " + map.getWidth() + "x" + map.getHeight());
		// The server is stopped only after the map and labels have been read.
		AppRun.stopServer();
	}
}

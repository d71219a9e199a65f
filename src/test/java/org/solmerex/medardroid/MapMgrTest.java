/*
 * Checks that MapMgr's now-frame counts the whole hours since its forecast init date, with any
 * part hour dropped.
 */
package org.solmerex.medardroid;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that MapMgr's callers rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapMgrTest {
	@Rule
	public TemporaryFolder cacheDir = new TemporaryFolder();

	@Test
	public void nowFrameCountsWholeHoursSinceTheForecastsInitDate() {
		MapMgr mapMgr = new MapMgr(cacheDir.getRoot());
		// Seven hours and ten minutes back is 430 minutes, which truncates to frame 7.
		mapMgr.modifiedInitDate.setTimeInMillis(System.currentTimeMillis() - (7 * 60 + 10) * 60 * 1000L);

		assertEquals(7, mapMgr.getNowFrame());
	}
}

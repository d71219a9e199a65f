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
	public void nowFrameCountsWholeHoursSinceInitDate() {
		MapMgr mapMgr = new MapMgr(cacheDir.getRoot());
		mapMgr.initDate.setTimeInMillis(System.currentTimeMillis() - (3 * 60 + 10) * 60 * 1000L);

		assertEquals(3, mapMgr.getNowFrame());
	}
}

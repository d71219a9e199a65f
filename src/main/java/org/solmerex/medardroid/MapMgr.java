/*
 * Loads forecast map bitmaps for a domain, variable and hour frame: first from an in-memory weak
 * map, then from a file cache directory, then by downloading and saving the image as JPEG. The
 * constructor fixes the run time once, as the current UTC time floored to a 6-hour boundary and
 * then stepped back 6 more hours. getBitmap, getCalendarForFrame and getNowFrame all count from
 * that earlier time. Cache file names start with the run code, and clearCache compares that code
 * as text to remove old files.
 */
package org.solmerex.medardroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.logging.Logger;

public class MapMgr {
	Calendar initDate;
	Calendar modifiedInitDate;
	File cacheDir;
	/**
	 * Keyed by cache file name; entries may be dropped by the garbage collector once their key
	 * string is unreferenced, so lookups can fall through to the file cache.
	 */
	WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();
	static Logger logger = Logger.getLogger(MapMgr.class.getName());
	
	public MapMgr(File cacheDir) {
		this.cacheDir = cacheDir;
		
		// init date
		initDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Floors the hour to a multiple of 6, e.g. 14:37 UTC gives 14 % 6 = 2, so 12:37, which the
		// next lines turn into 12:00.
		initDate.add(Calendar.HOUR_OF_DAY, -(initDate.get(Calendar.HOUR_OF_DAY) % 6));
		initDate.set(Calendar.MINUTE, 0);
		initDate.set(Calendar.SECOND, 0);
		initDate.set(Calendar.MILLISECOND, 0);
		
		// modified initial date
		modifiedInitDate = (Calendar)initDate.clone();
		modifiedInitDate.add(Calendar.HOUR_OF_DAY, -6);
	}
	
	public Bitmap getBitmap(Domain d, Variable v, int frame)
			throws IOException {
		
		// use the forecast initialized 6 hours before the init date
		String forecastCode = getForecastCode(modifiedInitDate);
				
		File cacheFile = getCacheFile(forecastCode, d, v, frame);
		Bitmap bitmap;
		
		// get from memory cache
		if(bitmapCache.containsKey(cacheFile.getName())){
			bitmap = bitmapCache.get(cacheFile.getName());
		
		// get from file cache
		// A file that fails to decode, e.g. one cut short, is downloaded again.
		}else if(cacheFile.exists()
				&& (bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath())) != null) {
			bitmapCache.put(cacheFile.getName(), bitmap);
		
		} else { // get from www
			// The variable's prefix goes straight before the domain code, e.g. Ozone over
			// CzechRepublic sends domain=q2 and Precipitation sends domain=2.
			String urlString = String.format(
					"http://medard-online.cz/scripts/getimage.php?initDate=%s&domain=%s%s&variable=%s&offset=%d",
					forecastCode, v.getDomainPrefix(), d.getCode(),
					v.getCode(), frame);
			
			URL url = new URL(urlString);
			InputStream in = url.openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for data it cannot read as an image; throwing here keeps a
			// null out of both caches.
			if(bitmap == null) {
				throw new IOException("failed to decode image from " + urlString);
			}
			// Stores a JPEG re-encoding at quality 90, not the downloaded bytes.
			FileOutputStream out = new FileOutputStream(cacheFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			bitmapCache.put(cacheFile.getName(), bitmap);
		}

		return bitmap;

	}

	private String getForecastCode(Calendar c) {
		// Two-digit year, then month, day and hour, e.g. year 24, month 3, day 2, hour 12 gives
		// 240302_12; the fixed widths make text order follow time order.
		return String.format("%d%02d%02d_%02d", c.get(Calendar.YEAR) % 100,
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c
						.get(Calendar.HOUR_OF_DAY));
	}

	public void clearCache() {
		String [] files = cacheDir.list();
		
		// Uses the default time zone and goes five days back; any file whose name sorts before
		// this code, such as 240225_12-2-precip-11 against 240301_10, is deleted.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -5);
		String referenceCode = getForecastCode(c);		
		
		for(int i=0; i<files.length; i++){
			if(referenceCode.compareTo(files[i]) > 0){
				new File(cacheDir, files[i]).delete();
			}
		}
	}
	
	protected File getCacheFile(String forecastCode, Domain d, Variable v, int frame) {
		// E.g. run 240302_12, CzechRepublic, Precipitation, frame 11 gives 240302_12-2-precip-11.
		return new File(cacheDir, String.format("%s-%s-%s-%d", forecastCode, 
				d.getCode(), v.getCode(), frame));
	}

	/**
	 * Frames are counted in hours from modifiedInitDate, the run the maps come from, shown in
	 * Prague time.
	 */
	public Calendar getCalendarForFrame(int frame) {
		Calendar result = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		result.setTimeInMillis(modifiedInitDate.getTimeInMillis());
		// Adds elapsed hours, e.g. frame 9 from a 06:00 UTC run is 15:00 UTC, shown as 16:00 or
		// 17:00 Prague time depending on daylight saving.
		result.add(Calendar.HOUR, frame);
		return result;
	}
	
	public int getNowFrame() {
		// Counts whole hours since modifiedInitDate, e.g. 9 hours 10 minutes after it gives frame 9.
		return (int)((System.currentTimeMillis() - modifiedInitDate.getTimeInMillis())/(1000*60*60));
	}
	
}

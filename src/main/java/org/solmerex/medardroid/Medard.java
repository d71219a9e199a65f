/*
 * Activity that shows forecast maps. Two spinners choose a Domain and a Variable by position, a
 * seek bar chooses the hour frame, and a toggle button plays frames in a loop. Each change writes
 * the shared selection fields and starts a SwitchFrame task, which loads the bitmap through MapMgr
 * on a background thread. Back on the UI thread, SwitchFrame shows the map, moves the seek bar and
 * date label to its frame, and after the first map dismisses the startup progress dialog. The play
 * task runs on the thread pool, advancing selectedFrame and waiting for each SwitchFrame before
 * the next.
 */
package org.solmerex.medardroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Medard extends Activity {
	static Logger logger = Logger.getLogger(Medard.class.getName());
	ProgressDialog initialProgressDialog;
	MapMgr mapMgr;
	
	AsyncTask currentSwitchTask = null;
	
	/**
	 * Minimum milliseconds between animation frames.
	 */
	long animationWait = 1000;
		
	@Override
	protected void onDestroy() {
		// Removes cache files older than five days each time the activity is destroyed.
		mapMgr.clearCache();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mapMgr = new MapMgr(getCacheDir());				
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		// The dialog stays up until the first SwitchFrame finishes, which also makes mainLayout
		// visible.
		showDialog(INITIAL_DIALOG);
		
		// set slider
		final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Frames span 0 to 72 hours from the run time.
		seekBar.setMax(72);
		
		// Starts on the current hour; the secondary progress marks "now" on the bar.
		selectedFrame = mapMgr.getNowFrame();
		
		seekBar.setProgress(selectedFrame);
		seekBar.setSecondaryProgress(selectedFrame);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Loads a map only when the drag ends; during the drag onProgressChanged only updates
			// the date label.
			public void onStopTrackingTouch(SeekBar seekBar) {
				selectedFrame = seekBar.getProgress();
				seekBar.setSecondaryProgress(mapMgr.getNowFrame());
				requestRefresh();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateDateView(progress);
			}
		});
		
		
		// load modes
		Spinner areaSpinner = (Spinner) findViewById(R.id.areaSpinner);
		ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				getResources().getStringArray(R.array.domains));
		areaSpinner.setAdapter(areaAdapter);
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		areaSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps spinner position to Domain by ordinal, so R.array.domains must list areas
				// in the same order as the enum constants.
				selectedDomain = Domain.values()[parent.getSelectedItemPosition()];
				requestRefresh();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// load variables
		Spinner variableSpinner = (Spinner) findViewById(R.id.variableSpinner);
		ArrayAdapter<String> variableAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				getResources().getStringArray(R.array.variables));
		variableSpinner.setAdapter(variableAdapter);
		variableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		variableSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Same position-to-ordinal mapping as the area spinner, against R.array.variables
				// and Variable.
				selectedVariable = Variable.values()[parent.getSelectedItemPosition()];
				requestRefresh();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// animation play
		ToggleButton tb = (ToggleButton) findViewById(R.id.playButton);
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked){
					// The loop checks isCancelled() and stops after its current frame.
					if(play!=null)play.cancel(false);
				} else {
					try {
						// A previous player still here is cancelled and ends after its current
						// frame, so get() throws CancellationException at once instead of waiting.
						if(play != null) play.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (CancellationException e) {
					}
					
					play = new AsyncTask<Void, Integer,Void>() {
						SwitchFrame switchFrame;
						long lastFrame;
						@Override
						protected Void doInBackground(Void... params) {
							while(!isCancelled()) {
								// Wraps from 71 back to 0, so during playback frame 72 never
								// appears; only the seek bar reaches it.
								selectedFrame = (selectedFrame + 1)%72;
								// A new task for each frame, because an AsyncTask runs only once;
								// building it here captures the frame just set.
								switchFrame = new SwitchFrame((ImageView) findViewById(R.id.mapView));
								publishProgress();
								
								try {
									// Blocks this background thread until the map has been shown,
									// so frames do not pile up.
									switchFrame.get();
									lastFrame = System.currentTimeMillis();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								}
								// Waits here, off the UI thread, so frames come at least
								// animationWait milliseconds apart.
								long sleep = animationWait - (System.currentTimeMillis() - lastFrame);
								if(sleep > 0) {
									try { Thread.sleep(sleep); } catch (InterruptedException e) { }
								}
							}
							// Leaves alone a newer player started while this one finished.
							if(play == this) play = null;
							return null;
						}	
						
						@Override
						protected void onProgressUpdate(Integer... values) {
							// execute() has to be called on the UI thread, so the task is started
							// here after publishProgress rather than in doInBackground.
							switchFrame.execute();
							super.onProgressUpdate(values);
						}
					};
					
					// Off the serial executor, where the frame tasks it waits for would queue
					// behind it.
					play.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		
		requestRefresh();
	}
	
	/**
	 * sets frame to selectedFrame and refreshes view
	 */
	private void requestRefresh() {		
		(new SwitchFrame((ImageView) findViewById(R.id.mapView))).execute();
	}
	
	/**
	 * render date corresponding to selected frame
	 */
	private void updateDateView(int frame) {
		Calendar date = mapMgr.getCalendarForFrame(frame);
		
		TextView t = (TextView) findViewById(R.id.dateView);
		t.setText(DateFormat.format("EEEE dd MMM , k:mm", date));
	}

	/**
	 * handles downloading mappicture and displaying it
	 *
	 */
	class SwitchFrame extends AsyncTask<Void, Void, Bitmap>{
		ImageView v;
		// Taken when the task is made, as the play loop moves selectedFrame on before the map shows.
		int frame = selectedFrame;
		
		private SwitchFrame(ImageView v) {
			this.v = v;
		}

		@Override
		protected void onPreExecute() {
			// Turns on the title-bar spinner that onCreate requested with
			// FEATURE_INDETERMINATE_PROGRESS.
			setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			
			try {
				// Domain and variable are read when the task runs, not when it was made, so a
				// spinner change in between applies to this frame.
				bitmap = mapMgr.getBitmap(selectedDomain, selectedVariable, frame);
			} catch (IOException e) {
				// On failure a null bitmap is returned, and onPostExecute then clears the image
				// view.
				logger.log(Level.SEVERE, "failed to load bitmap", e);
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			setProgressBarIndeterminateVisibility(false);
			// A cancelled task leaves the view, seek bar and dialog unchanged.
			if(!isCancelled()){
				v.setAdjustViewBounds(true);
				v.setImageBitmap(result);
				
				updateDateView(frame);
				
				SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
				// setProgress also fires onProgressChanged, which redraws the date label.
				seekBar.setProgress(frame);
				seekBar.setSecondaryProgress(mapMgr.getNowFrame());
				
				findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
				
				// Set to null after dismissing, so later frames skip this step.
				if(initialProgressDialog != null) {
					initialProgressDialog.dismiss();
					initialProgressDialog = null;
				}
			
			}
		}
		
	}

	// initial Progress dialog handling
	private static final int INITIAL_DIALOG = 0;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch(id){
		case INITIAL_DIALOG:
			// Kept in a field so that the first finished SwitchFrame can dismiss it; Activity
			// calls onCreateDialog the first time showDialog asks for this id.
			initialProgressDialog = new ProgressDialog(this);
			initialProgressDialog.setCancelable(true);
			initialProgressDialog.setTitle(R.string.app_name);
			initialProgressDialog.setMessage(getResources().getString(R.string.initializing));
			initialProgressDialog.setIndeterminate(true);
			result = initialProgressDialog;
		}
		return result;
	}

	// animation player
	AsyncTask<Void, Integer,Void> play;
	
	// locals remember user selection
	Domain selectedDomain = Domain.CzechRepublic;
	Variable selectedVariable = Variable.Precipitation;
	/**
	 * volatile because the play task writes it on a pool thread while UI listeners and SwitchFrame
	 * constructors read and write it; onCreate replaces the initial 11 with the current hour
	 * frame.
	 */
	volatile int selectedFrame = 11;
	
	// options menu
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

	@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_display_medard:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://medard-online.cz/"));
			startActivity(i);
			break;
		case R.id.menu_display_about:
			new AlertDialog.Builder(this)
				.setTitle(R.string.about)
				.setMessage(R.string.description)
				.show();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

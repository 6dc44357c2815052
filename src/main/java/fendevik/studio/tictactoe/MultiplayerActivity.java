/*
 * Shows the two-player setup screen: player names, which side is played, who moves first, and an
 * image set chosen from a gallery. Choices are read from the xo_settings preferences in onCreate
 * and written back on every onPause. The start button returns RESULT_OK to the caller and back
 * returns 3; both show a loading dialog and finish. onStop dismisses that dialog, and onDestroy
 * detaches the backgrounds of the gallery and root view.
 */
package fendevik.studio.tictactoe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RadioButton;

import fendevik.studio.libs.FullScreenAd;
import fendevik.studio.libs.ImageAdapter;
import fendevik.studio.libs.Log;

public class MultiplayerActivity extends Activity implements View.OnClickListener {
	
	
	RadioButton rbStarSide;
	RadioButton rbSunSide;
	
	RadioButton rbCrossFirst;
	RadioButton rbNoughtFirst;
	RadioButton rbAlternateTurn;
	EditText getNameUser1;
	EditText getNameUser2;
	DisplayMetrics metrics;
	/**
	 * An empty intent, passed as result data on both exits.
	 */
	Intent intent;
	
	/**
	 * Index of the chosen image set, taken from the saved value or the last gallery tap; stored
	 * under choosedSetImages.
	 */
	private int set;
	private Button btnStart;
	private int savedImageID = 0;
	SharedPreferences settings;	
	private ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("MultiplayerActivity: onCreate before set view options");
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.d("MultiplayerActivity: onCreate before setContent");
		setContentView(R.layout.multiplayer);
		
		Log.d("MultiplayerActivity: onCreate before findViewById");
		btnStart = (Button) findViewById(R.id.btnStartMulti);
		getNameUser1 = (EditText) findViewById(R.id.getNameUser1);
		getNameUser2 = (EditText) findViewById(R.id.getNameUser2);
		rbStarSide = (RadioButton) findViewById(R.id.rbMultiStar);
		rbSunSide = (RadioButton) findViewById(R.id.rbMultiSun);
		rbCrossFirst = (RadioButton) findViewById(R.id.rbmUserFirst);
		rbNoughtFirst = (RadioButton) findViewById(R.id.rbmCompFirst);
		rbAlternateTurn = (RadioButton) findViewById(R.id.rbmAlternateTurn);
		
		
		
		Log.d("MultiplayerActivity: onCreate before setListener");
		btnStart.setOnClickListener(this);
		Log.d("MultiplayerActivity: onCreate before initGallery");
		loadSettings();
		initGallery();
		this.intent = new Intent();
		
		Log.d("MultiActivity: onCreate finish");
	}
	
	private void saveSettings() {
				
		// Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the values are stored
		// when this method returns.
		settings = getSharedPreferences("xo_settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("user1Name", getNameUser1.getText().toString());
		editor.putString("user2Name", getNameUser2.getText().toString());
		// Only one button of each choice is stored. Sun side is implied when star is unchecked,
		// and nought-first when neither other turn option is set.
		editor.putBoolean("chosen_cross_side", rbStarSide.isChecked());
		editor.putBoolean("first_turn_x", rbCrossFirst.isChecked());
		editor.putBoolean("first_turn_xo", rbAlternateTurn.isChecked());
		
		editor.putInt("choosedSetImages", set);
		// Always written as true from this screen.
		editor.putBoolean("multiplayer", true);
		editor.commit();		
	}
	
	/**
	 * Must run after the findViewById calls, since it writes into those views.
	 */
	private void loadSettings() {
		Log.d("MultiActivity: loadSettings");
		settings = getSharedPreferences("xo_settings", 0);		
		
		this.getNameUser1.setText(settings.getString("user1Name", ""));
		this.getNameUser2.setText(settings.getString("user2Name", ""));
		this.savedImageID = settings.getInt("choosedSetImages", 0);
		this.set = this.savedImageID;
		// The defaults give a fresh install star side and alternating turns.
		rbStarSide.setChecked(settings.getBoolean("chosen_cross_side", true));
		if(!rbStarSide.isChecked())
			rbSunSide.setChecked(true);
		rbCrossFirst.setChecked(settings.getBoolean("first_turn_x", false));
		rbAlternateTurn.setChecked(settings.getBoolean("first_turn_xo", true));

		// When neither stored turn flag is set, nought-first is checked so that one turn option is
		// always selected.
		if(!rbCrossFirst.isChecked()){
			if(!rbAlternateTurn.isChecked()){
				rbNoughtFirst.setChecked(true);
			}
		}
	
	}

	/**
	 * The gallery item last enlarged, shrunk back when another item is tapped; null until the
	 * first tap.
	 */
	View lastSelectedView = null;
	private void initGallery() {		
		Log.d("MultiActivity: initGallery");
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final Gallery gallery = (Gallery) findViewById(R.id.gallery2);
		Log.d("MultiActivity: iniGallery before creating imageAdapter");
		final ImageAdapter imgAdapter = new ImageAdapter(this);
		// On 480x800 each item is 280x190, and a tapped item grows to 300x220.
		imgAdapter.setViewSizes((int)(metrics.widthPixels*0.584),(int)(metrics.heightPixels*0.2375));
		gallery.setSpacing(8);
		
		
		
		Log.d("MultiActivity: iniGallery before onClickListener");		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Stores the adapter's item id, not the position, as the chosen set.
				set = (int) id;
				if(lastSelectedView!=null){
					lastSelectedView.setLayoutParams(new Gallery.LayoutParams((int)(metrics.widthPixels*0.584),(int)(metrics.heightPixels*0.2375)));		
				}
				v.setLayoutParams(new Gallery.LayoutParams((int)(metrics.widthPixels*0.625),(int)(metrics.heightPixels*0.275)));
				lastSelectedView = v;				
				}
				});		

        Log.d("MultiActivityActivity: iniGallery before setAdapter");
		// The selection set after this is a multiple of the image count plus the saved index, so
		// it lands on the saved set. With 4 images, Integer.MAX_VALUE/2/4 = 268435455, times 4
		// gives 1073741820, and a saved index of 2 gives 1073741822.
		gallery.setAdapter(imgAdapter);
		
		// start near the middle of the looping gallery, aligned to the saved image set
        gallery.setSelection(imgAdapter.imageID.length * (Integer.MAX_VALUE / 2 / imgAdapter.imageID.length) + this.savedImageID);
	}
	
	@Override
	public void onClick(View v) {
		Log.d("MultiActivity: onClick");
		// RESULT_OK here is what makes MainActivity launch GameActivity.
		if (v.getId() == R.id.btnStartMulti){
			loadingDialog = ProgressDialog.show(this, "","Loading. Please wait...");
			this.setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		// Saves on every pause, so start, back and leaving the app all keep the current choices.
		super.onPause(); 
		this.saveSettings();		
		Log.d("MultiActivity: onStop");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MultiplayerActivity: onResume");
		
		try {
        	// Loads another full-screen ad only when none is ready. Errors are logged and the
        	// screen carries on.
        	if(!FullScreenAd.getInstance().isReadyToShow())
        		FullScreenAd.getInstance().loadAd();
		}
		catch (Exception e) {
			Log.e("MultiplayerActivity, onResume() exception: " + e.getMessage());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the loading dialog shown by start or back; it is null if neither was pressed.
		if(loadingDialog != null) 
			loadingDialog.dismiss();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	loadingDialog = ProgressDialog.show(this, "","Loading. Please wait...");
        	// Result 3 is not RESULT_OK, so MainActivity just shows the menu again.
        	this.setResult(3, intent);
			finish();
			return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
	

	protected void onDestroy() {
		Log.d("MultiActivity: onDestroy");
		super.onDestroy();
		// Both views are looked up by ID after super.onDestroy has run.
		this.unbindDrawables(this.findViewById(R.id.gallery2));
		this.unbindDrawables(this.findViewById(R.id.RootView2));
		System.gc();
		
	}
	
	/**
	 * Only the view's own background is detached; child views are not visited. Clearing the
	 * callback stops the drawable from referring back to the view.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
			view.removeCallbacks(null);
			view.setBackgroundDrawable(null);
		}

		

		Log.d("MultiActivity: unbindDrawables finish");
	}

	
	
}

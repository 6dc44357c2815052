/*
 * Runs the one-player setup screen: player name, side, first-move rule, difficulty and an
 * image-set gallery. Every choice is restored from the "xo_settings" preferences on creation and
 * written back on every pause. onCreate finds the widgets, then loadSettings fills them, then
 * initGallery builds a gallery that starts on the stored image set. Tapping a gallery item picks
 * that set and enlarges the item. Start finishes with RESULT_OK and Back finishes with result code
 * 3; each first shows a loading dialog that onStop dismisses.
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
import android.widget.RadioGroup;

import fendevik.studio.libs.FullScreenAd;
import fendevik.studio.libs.ImageAdapter;
import fendevik.studio.libs.Log;

public class OnePlayerActivity extends Activity implements View.OnClickListener {

  EditText getName;
  Button btnStart;
  Intent intent;
  
  RadioButton rbMediumLvl, rbHardLvl, rbEasyLvl, rbStarSide, rbSunSide, rbCrossFirst, rbNoughtFirst, rbAlternateTurn;
  RadioGroup rgLevel, rgSide, rgFirstMove;
  
  /**
   * Id of the image set picked in the gallery; it starts as the stored value and saveSettings
   * writes it back.
   */
  private int set;
  /**
   * Stored image-set id, read once in loadSettings and used only to choose the gallery's starting
   * position.
   */
  private int savedImageID = 0;
  /**
   * Created only when leaving through Start or Back; onStop dismisses it if it exists.
   */
  private ProgressDialog loadingDialog;
  DisplayMetrics metrics;
  /**
   * Gallery item currently drawn at the enlarged size; it is null until the first tap, so the
   * starting selection is not enlarged.
   */
  View lastSelectedView = null;
  
  SharedPreferences settings;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("OnePlayerActivity: onCreate before set view options");
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // requestWindowFeature has to come before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Log.d("OnePlayerActivity: onCreate before setContent");
    setContentView(R.layout.one_player);

    Log.d("OnePlayerActivity: onCreate before findViewById");
    btnStart = (Button) this.findViewById(R.id.btnStart);
    getName = (EditText) this.findViewById(R.id.getName);
    rbMediumLvl = (RadioButton) this.findViewById(R.id.radBtnMedium);
    rbHardLvl = (RadioButton) this.findViewById(R.id.radBtnHard);
    rbEasyLvl = (RadioButton) this.findViewById(R.id.radBtnEasy);
    rbStarSide = (RadioButton) this.findViewById(R.id.radBtnStar);
    rbSunSide = (RadioButton) this.findViewById(R.id.radBtnSun);
    rbCrossFirst = (RadioButton) this.findViewById(R.id.radBtnUserFirst);
    rbNoughtFirst = (RadioButton) this.findViewById(R.id.radBtnCompFirst);
    rbAlternateTurn = (RadioButton) this.findViewById(R.id.radBtnAlternateTurn);

    Log.d("OnePlayerActivity: onCreate before setListener");
    btnStart.setOnClickListener(this);
    
    Log.d("OnePlayerActivity: onCreate before initGallery");
    // Order matters: loadSettings writes into the widgets found above, and initGallery reads the
    // savedImageID that loadSettings sets.
    loadSettings();
    initGallery();
    // The result intent carries no extras; the choices are only persisted to preferences by
    // saveSettings.
    intent = new Intent();
    Log.d("OnePlayerActivity: onCreate finish");

  }
  
  private void saveSettings()
  {
	// Uses the same preferences file and keys that loadSettings reads; commit writes synchronously
	// before returning.
	settings = getSharedPreferences("xo_settings", MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	
	editor.putString("user1Name", getName.getText().toString());
	
	editor.putBoolean("chosen_cross_side", rbStarSide.isChecked());
	editor.putBoolean("chosen_nought_side", rbSunSide.isChecked());
	
	editor.putBoolean("first_turn_x", rbCrossFirst.isChecked());
	editor.putBoolean("first_turn_o", rbNoughtFirst.isChecked());
	editor.putBoolean("first_turn_xo", rbAlternateTurn.isChecked());
	// Only one difficulty is stored; if neither Medium nor Hard is checked, EASY is written.
	if (rbMediumLvl.isChecked())
	  editor.putString("chosen_diff_lvl", "MEDIUM");
	else if (rbHardLvl.isChecked())
	  editor.putString("chosen_diff_lvl", "HARD");
	else
	  editor.putString("chosen_diff_lvl", "EASY");
	
	Log.d("saving set = "+set);
	editor.putInt("choosedSetImages", set);
	// Stored as false on every save from this screen.
	editor.putBoolean("multiplayer", false);
	
	editor.commit();
  }
  
  private void loadSettings()
  {
    Log.d("OnePlayerActivity: loadSettings");
    settings = getSharedPreferences("xo_settings", MODE_PRIVATE);
	getName.setText(settings.getString("user1Name", ""));
	
	// With nothing stored, the star side and the alternating first turn are checked.
	rbStarSide.setChecked(settings.getBoolean("chosen_cross_side", true));
	rbSunSide.setChecked(settings.getBoolean("chosen_nought_side", false));
	
	rbCrossFirst.setChecked(settings.getBoolean("first_turn_x", false));
	rbNoughtFirst.setChecked(settings.getBoolean("first_turn_o", false));
	rbAlternateTurn.setChecked(settings.getBoolean("first_turn_xo", true));
	
	// Each lookup uses as its default the value it compares against, so a missing key selects
	// Medium; a stored value matching neither Medium nor Hard selects Easy.
	if(settings.getString("chosen_diff_lvl", Game.DiffLvl.MEDIUM.toString()).equals(Game.DiffLvl.MEDIUM.toString()))
	    rbMediumLvl.setChecked(true);
	else if(settings.getString("chosen_diff_lvl", Game.DiffLvl.HARD.toString()).equals(Game.DiffLvl.HARD.toString()))
	  rbHardLvl.setChecked(true);
	else
	  rbEasyLvl.setChecked(true);
	
	// Both fields start from the stored set, so saving without a gallery tap keeps it; the value
	// is 0 when nothing is stored.
	set = savedImageID = settings.getInt("choosedSetImages", 0);
	Log.d("Settings loading, savedImageID = "+savedImageID);
  }
  
  private void initGallery() {
	  Log.d("OnePlayerActivity: initGallery");
	  metrics = new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(metrics);
	  
	  Gallery gallery;
	  gallery = (Gallery) this.findViewById(R.id.gallery1);
    Log.d("OnePlayerActivity: iniGallery before creating imageAdapter");
    ImageAdapter imgAdapter = new ImageAdapter(this);
    // Normal item size is 58.4% of the screen width by 23.75% of its height, e.g. 630 x 456 pixels
    // on a 1080 x 1920 display.
    imgAdapter.setViewSizes((int) (metrics.widthPixels * 0.584), (int) (metrics.heightPixels * 0.2375));
    
    gallery.setSpacing(8);
    Log.d("OnePlayerActivity: iniGallery before onClickListener");
    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
    	@Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		// The tapped item's adapter id becomes the chosen set; saveSettings stores it on the
    		// next pause.
    		set = (int)id;
    		// shrink the previously selected item and enlarge the tapped one
    		if(lastSelectedView != null)
    			lastSelectedView.setLayoutParams(new Gallery.LayoutParams((int) (metrics.widthPixels * 0.584), (int) (metrics.heightPixels * 0.2375)));
    		
    		// The enlarged size is 62.5% by 27.5% of the screen, e.g. 675 x 528 on a 1080 x 1920
    		// display.
    		v.setLayoutParams(new Gallery.LayoutParams((int) (metrics.widthPixels * 0.625), (int) (metrics.heightPixels * 0.275)));
    		// Kept so that the next tap can reset this item to the normal size.
    		lastSelectedView = v;
        }
    });
    Log.d("OnePlayerActivity: iniGallery before setAdapter");
    // The start position is MAX_VALUE/2 rounded down to a multiple of imageID.length, plus
    // savedImageID. With 4 images that is 1073741823 - 3 + savedImageID, so for any saved id below
    // the count, the position modulo the count equals the saved id.
    gallery.setAdapter(imgAdapter);
    // start in the middle of the endless gallery, on the saved image set
    gallery.setSelection(Integer.MAX_VALUE/2 - (Integer.MAX_VALUE/2)%imgAdapter.imageID.length+savedImageID);
    gallery.invalidate();
  }

  @Override
  public void onClick(View v) {
	Log.d("OnePlayerActivity: onClick");
    switch (v.getId()) {
    
    case R.id.btnStart:
      // onPause saves the settings as the activity finishes, and the dialog stays up until onStop.
      loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...");
      setResult(RESULT_OK, intent);
      finish();
      break;
      
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    // Only the first Back press is handled here; repeats from a held key get the default handling.
    // Result code 3 differs from Start's RESULT_OK.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...");
      setResult(3, intent);
      finish();
    } else
      result = super.onKeyDown(keyCode, event);
    return result;
  }
  
  @Override
  protected void onResume() {
    super.onResume(); 
    Log.d("OnePlayerActivity: onResume");
    try {
      // Ad errors are logged and swallowed, so they cannot stop the screen from resuming.
      if (!FullScreenAd.getInstance().isReadyToShow())
        FullScreenAd.getInstance().loadAd();
    } catch (Exception e) {
      Log.e("OnePlayerActivity, onResume() exception: "+e.getMessage());
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    // Saving on every pause covers Start, Back and leaving the app alike.
    saveSettings();
    
    Log.d("OnePlayerActivity: onStop");
  }
  
  @Override 
  protected void onStop() {
    super.onStop();
    
    // Null when neither Start nor Back was used.
    if(loadingDialog != null) loadingDialog.dismiss();
  }

  @Override
  protected void onDestroy() 
  {
	Log.d("OnePlayerActivity: onDestroy");
    super.onDestroy();
    unbindDrawables(findViewById(R.id.gallery1));
    unbindDrawables(findViewById(R.id.RootView));
    System.gc();
  }

  private void unbindDrawables(View view) 
  {
	// Only the passed view's own background is detached; its child views are not visited. Clearing
	// the drawable's callback drops its link to the view.
	if (view.getBackground() != null) 
	{
      view.getBackground().setCallback(null);
      view.removeCallbacks(null);
      view.setBackgroundDrawable(null);
	}
    Log.d("OnePlayerActivity: unbindDrawables finish");
  }

}

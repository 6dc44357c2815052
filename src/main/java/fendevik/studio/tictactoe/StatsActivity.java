/*
 * Shows a full-screen portrait statistics view, picking the table from the "table" intent extra,
 * or 2 when the extra is absent. The table is sized from the display at 80% of the width and 55%
 * of the height. The app's data directory is resolved before the view is built and stays null if
 * the lookup throws. onDestroy calls the view's deleteImages.
 */
package fendevik.studio.tictactoe;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import fendevik.studio.libs.Log;

public class StatsActivity extends Activity {

  private StatsView statsView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
	super.onCreate(savedInstanceState);
	Log.d("StatsActivity - start");
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // requestWindowFeature has to precede setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    int table = getIntent().getIntExtra("table", 2);
    int TableWidth, TableHeight;
    String DataDir = null;
    
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // For example, a 1080 x 1920 display gives a table of 864 x 1056 pixels.
    TableWidth = (int) (metrics.widthPixels-metrics.widthPixels*0.2);
    TableHeight = (int) (metrics.heightPixels*0.55);
    
    try {
	  DataDir = getDataDirPath();
    } catch (Exception e) {
    }
    
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.FILL_PARENT;
    params.height = WindowManager.LayoutParams.FILL_PARENT;
    
    getWindow().setAttributes(params);
    statsView = new StatsView(this, table, TableWidth, TableHeight, DataDir);
    setContentView(statsView);
    Log.d("StatsActivity - constructor finish");
  }
  
  /**
   * Throws when the package info lookup fails; onCreate catches this and passes a null directory
   * on.
   */
  public String getDataDirPath() throws Exception 
  {
    return getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).applicationInfo.dataDir;
  }
  
  @Override
  protected void onDestroy() 
  {
	Log.d("StatsActivity: onDestroy");
    super.onDestroy();
    statsView.deleteImages();
  }
  
}

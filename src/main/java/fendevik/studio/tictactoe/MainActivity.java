/*
 * Runs the game's start menu. It builds a MainMenu view and, on each touch, checks which button
 * was hit to open the one-player or multiplayer setup screen, open a store page, or exit. The
 * setup screens are started for a result, and onActivityResult starts GameActivity when one
 * returns RESULT_OK. Settings are loaded in onCreate and saved in onDestroy, and the menu's images
 * are released in onStop and restored in onResume. Leaving goes through onExit, which may first
 * ask the user to rate the game.
 */
package fendevik.studio.tictactoe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import fendevik.studio.libs.Analytics;
import fendevik.studio.libs.FullScreenAd;
import fendevik.studio.libs.Log;
import fendevik.studio.libs.Settings;

public class MainActivity extends Activity {
	
	/**
	 * Application context rather than the activity; null until onCreate sets it, then used by
	 * Settings, analytics and the rate dialog.
	 */
	public Context context = null;  
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Window flags and the no-title feature are set before setContentView, which has to come
	    // later for requestWindowFeature to take effect.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    Menu = new MainMenu(this);
	    GameIntent = new Intent(this, GameActivity.class);
	    
	    context = this.getApplicationContext();
	    
	    // Ad setup failures are only logged, so the menu still opens without an ad.
	    try {		    	
        	FullScreenAd.getInstance().initAd(this);
        	FullScreenAd.getInstance().loadAd();
	    }
	    catch (Exception e) {
	    	Log.e("MainActivity, ad exception: " + e.getMessage());
	    }
	    Settings.GetInstance().load(context);
	    
	    try {			
			((Analytics)getApplication()).getTracker();
		} 
		catch (Exception e1) {
			Log.e(e1);
		}
	    
	    setContentView(Menu);	

	}

	
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// ID stays 0 when the touch misses every button, which falls to the default case. If
			// bounds overlap, the last matching check wins, so big XO takes priority over the
			// others.
			int ID = 0;
			for(int i=0;i<=4;i++) {
				if(Menu.onePlayer.OnTouchButton((int)event.getX(),(int)event.getY()))
					ID = 1;
				if(Menu.twoPlayer.OnTouchButton((int)event.getX(),(int)event.getY()))
					ID = 2;
				if(Menu.more_games.OnTouchButton((int)event.getX(),(int)event.getY()))
					ID = 3;
				if(Menu.rate.OnTouchButton((int)event.getX(),(int)event.getY()))
					ID = 4;
				if(Menu.exit.OnTouchButton((int)event.getX(),(int)event.getY()))
					ID = 5;
				if(Menu.bigXO.OnTouchButton((int)event.getX(),(int)event.getY()))
					ID = 6;
			}
			switch(ID) {
				case 1:
					intent1 = new Intent(this, OnePlayerActivity.class);
					// Request codes 1 and 2 are never read back; onActivityResult looks only at
					// the result code.
					startActivityForResult(intent1,1);
					break;
				case 2:
					intent2 = new Intent(this, MultiplayerActivity.class);
					startActivityForResult(intent2,2);
					break;
				case 3: 					
					try {
						((Analytics)getApplication()).sendBtnClickedEvent(context, "More Games Clicked");
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.setData(Uri.parse("market://search?q=pub:VeldeNix"));  
						startActivity(intent);  
					} 
					catch (Exception e) {
						Log.e(e);
					}
					break;
				case 4: 
					try {		
							((Analytics)getApplication()).sendBtnClickedEvent(context,"Rate Clicked");
							Intent intent = new Intent(Intent.ACTION_VIEW);  
							intent.setData(Uri.parse("market://details?id=fendevik.studio.tictactoe"));  
							startActivity(intent);						
					} 
					catch (Exception e) {
						Log.e(e);
					}
					break;
				case 5:
					onExit();
					break;
				case 6:
					try {		
							((Analytics)getApplication()).sendBtnClickedEvent(context,"XO Big Clicked");
							Intent intent = new Intent(Intent.ACTION_VIEW);  
							intent.setData(Uri.parse("market://details?id=com.veldenix.tictactoe"));  
							startActivity(intent);						
					} 
					catch (Exception e) {
						Log.e(e);
					}
					break;
				default:					
					break;
			}
			
		// Redraws the menu after every press, misses included.
		Menu.Update();
		return true;
		}
		
		// Move, up and other actions are consumed too, but cause no redraw.
		return true;
		}
	
	 
	/**
	 * The prompt appears only after a win while isShowRateMeOnExit is set. The flag is then
	 * cleared, so the next exit finishes directly. While the prompt is showing, the activity stays
	 * open until its NO button finishes it. An exception also finishes the activity.
	 */
	private void onExit()
	{
		try{
			if(Settings.GetInstance().isUserWon && Settings.GetInstance().isShowRateMeOnExit)
			{
				showWantToRateMeDialog();
				Settings.GetInstance().isShowRateMeOnExit = false;				
			}
			else
				MainActivity.this.finish(); 
		}
		catch (Exception e) {
			Log.e(e);
			MainActivity.this.finish(); 
		}
	}

	/**
	 * YES opens the store page but leaves the menu running; only NO finishes the activity.
	 */
	public void showWantToRateMeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("rate me")
		.setMessage("Can you rate the game?")
		.setPositiveButton("YES", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {				
					((Analytics)context
							.getApplicationContext()).sendBtnClickedEvent(context, "Rate Clicked");
					Intent intent = new Intent(Intent.ACTION_VIEW);  
					intent.setData(Uri.parse("market://details?id=fendevik.studio.tictactoe"));  
					MainActivity.this.startActivity(intent);
					
				} 
				catch (Exception e) {
					Log.e(e);
				}

			}
		}).setNegativeButton("NO", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish(); 
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * MultiplayerActivity returns RESULT_OK from its start button and 3 from back, so only the
	 * start button leads into GameActivity. The menu is not finished and stays beneath the game.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(resultCode==RESULT_OK)
			startActivity(GameIntent);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats are ignored so that holding back runs onExit once.
        // The back key is handled here whole, so the platform does not also close the menu under
        // the rate prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {            
            onExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }	

	public void onStart() {
		super.onStart();
		try {			
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch(Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Menu bitmaps are freed while the menu is hidden; onResume restores them before the next
	 * draw.
	 */
	protected void onStop() {		
		super.onStop();
		try{
			Menu.deleteImages();
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		catch (Exception e) {
			Log.e(e);
		}
		System.gc();
	
	}

	protected void onRestart() {
		super.onRestart();	
	}

	/**
	 * Also runs right after onCreate, so images are recovered before the very first draw too.
	 */
	protected void onResume() {
		super.onResume();		
		Menu.recoverImages();
		Menu.Update();		
		
	}
	
	/**
	 * Writes back the Settings loaded in onCreate, including the rate prompt flag cleared by
	 * onExit.
	 */
	protected void onDestroy() {		
		Settings.GetInstance().save(context);
		super.onDestroy();
		Log.d("destroy main activity");
	}
	
	
	/**
	 * Created in onCreate. Touch handling, lifecycle callbacks and redraws all go through it, so
	 * it must exist before the first event.
	 */
	private MainMenu Menu;
	Intent intent1,intent2;
	/**
	 * Built once in onCreate and reused for every game start.
	 */
	Intent GameIntent;
	
	
}

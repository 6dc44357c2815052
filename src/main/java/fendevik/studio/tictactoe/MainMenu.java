/*
 * Draws the start menu full screen: a background image and six buttons, all sized and placed as
 * fractions of the display size read once in the constructor. The layout is recomputed on every
 * onDraw, after which each button's pressed flag is cleared. MainActivity hit-tests the public
 * buttons itself and calls Update to redraw. It calls deleteImages while hidden and recoverImages
 * before showing again.
 */
package fendevik.studio.tictactoe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import fendevik.studio.libs.Button;
import fendevik.studio.libs.Log;

public class MainMenu extends View {
	private Context context; 
	/**
	 * Read once in the constructor; a later change of display size is not picked up.
	 */
	private int winWidth, winHeight;
	private Rect backgroundRect;	
	private ImageManager imgManager;
	public Button onePlayer, twoPlayer, more_games,exit,rate, bigXO;
	
	public MainMenu(Context context){	
		super(context);
		this.context = context;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);		
		Display display = wm.getDefaultDisplay();
		
		winHeight = display.getHeight();		
		winWidth = display.getWidth();

		// The background is stretched into this rect, which covers the whole window.
		backgroundRect = new Rect(0,0,winWidth,winHeight);		
		imgManager = new ImageManager(context);
		
		
		onePlayer = new Button(context,this,R.drawable.one_player,R.drawable.one_player_pressed,1);
		twoPlayer = new Button(context,this,R.drawable.multiplayer,R.drawable.multiplayer_pressed,1);
		more_games = new Button(context,this,R.drawable.more_games,R.drawable.more_games_pressed,1);		
		exit = new Button(context,this,R.drawable.exit,R.drawable.exit_pressed,1);
		// Rate and big XO get the same image for both states, so a press does not change their
		// look.
		rate = new Button(context,this,R.drawable.rate_icon,R.drawable.rate_icon,1);
		bigXO = new Button(context,this,R.drawable.big_xo,R.drawable.big_xo,1);
		
		// On a 480x800 screen the first three buttons come out 290x90 ((int)(480*0.6042) = 290,
		// 800*0.1125 = 90) and exit 290x70.
		onePlayer.Resize((int)(winWidth*0.6042),(int)(winHeight*0.1125));
		twoPlayer.Resize((int)(winWidth*0.6042),(int)(winHeight*0.1125));
		more_games.Resize((int)(winWidth*0.6042),(int)(winHeight*0.1125));		
		exit.Resize((int)(winWidth*0.6042),(int)(winHeight*0.0875));	
		// These two take both sides from the width, so on 480 wide rate is 48x48 and big XO
		// 400x48, whatever the height.
		rate.Resize((int)(winWidth*0.1),(int)(winWidth*0.1));
		bigXO.Resize((int)(winWidth*0.8334),(int)(winWidth*0.1));
		Log.d("MainMenu constructor finish");
	}

	protected void onDraw(Canvas canvas) {	
		Log.d("MainMenu onDraw start");
		// Screens up to 480 wide draw the bitmap as loaded; wider ones ask ImageManager for it at
		// window size. Both are scaled into backgroundRect.
		if(winWidth<=480)
			canvas.drawBitmap(imgManager.getBitmap(R.drawable.menu_font),null,backgroundRect,null);
		else
			canvas.drawBitmap(imgManager.getBitmap(R.drawable.menu_font,winWidth,winHeight), null,backgroundRect, null);
		Log.d("MainMenu onDraw after drawing background");
		// Buttons are chained top to bottom, each placed below the previous one with a gap of
		// 1.875% of the height (15 px on 800), so this order must hold. The first starts at 12.5%
		// across and 37.5% down, which is (60, 300) on 480x800.
		onePlayer.SetPosition((int)(winWidth*0.125),(int)(winHeight*0.375));
		onePlayer.SetButtonBounds();
		twoPlayer.MarginButton(onePlayer,Button.side.BOTTOM,(int)(winHeight*0.01875));
		twoPlayer.MarginScreenBound(Button.side.RIGHT,(int)(winWidth*0.125));
		twoPlayer.SetButtonBounds();
		more_games.MarginButton(twoPlayer,Button.side.BOTTOM,(int)(winHeight*0.01875));
		more_games.MarginScreenBound(Button.side.LEFT,(int)(winWidth*0.125));
		more_games.SetButtonBounds();
		exit.MarginButton(more_games,Button.side.BOTTOM,(int)(winHeight*0.01875));
		exit.MarginScreenBound(Button.side.RIGHT,(int)(winWidth*0.125));
		exit.SetButtonBounds();
		
		// Rate and big XO are pinned to the bottom corners with a margin of 2% of the width (9 px
		// on 480).
		rate.SetGravity(Button.align.LEFT);
		rate.MarginScreenBound(Button.side.LEFT, (int)(winWidth*0.02));
		rate.MarginScreenBound(Button.side.BOTTOM, (int)(winWidth*0.02));
		rate.SetButtonBounds();
		
		bigXO.SetGravity(Button.align.RIGHT);
		bigXO.MarginScreenBound(Button.side.RIGHT, (int)(winWidth*0.02));
		bigXO.MarginScreenBound(Button.side.BOTTOM, (int)(winWidth*0.02));
		bigXO.SetButtonBounds();
		
		
		Log.d("MainMenu onDraw before drawing buttons");
	
		onePlayer.DrawButton(canvas);
		twoPlayer.DrawButton(canvas);		
		more_games.DrawButton(canvas);
		exit.DrawButton(canvas);
		rate.DrawButton(canvas);
		bigXO.DrawButton(canvas);
		
		// Cleared after drawing, so a pressed state shows for one draw only.
		onePlayer.SetButtonPressed(false);
		twoPlayer.SetButtonPressed(false);
		more_games.SetButtonPressed(false);
		exit.SetButtonPressed(false);
		rate.SetButtonPressed(false);
		bigXO.SetButtonPressed(false);
		
		
		
		Log.d("MainMenu onDraw finish");
		
	}
	public void Update() {
		invalidate();
	}
	/**
	 * Called from onStop. After it, the buttons need recoverImages before they are drawn again.
	 */
	public void deleteImages() {		
		Log.d("MainMenu deleteImages");		
		imgManager.recycleBitmaps();
		
		onePlayer.deleteImages();
		twoPlayer.deleteImages();
		more_games.deleteImages();
		exit.deleteImages();
		rate.deleteImages();
		bigXO.deleteImages();
	}
	
	/**
	 * These resource IDs must match the ones given in the constructor, or a button comes back with
	 * different images.
	 */
	public void recoverImages() {

		onePlayer.recoverImages(R.drawable.one_player,R.drawable.one_player_pressed);
		twoPlayer.recoverImages(R.drawable.multiplayer,R.drawable.multiplayer_pressed);
		more_games.recoverImages(R.drawable.more_games,R.drawable.more_games_pressed);
		exit.recoverImages(R.drawable.exit,R.drawable.exit_pressed);
		rate.recoverImages(R.drawable.rate_icon,R.drawable.rate_icon);
		bigXO.recoverImages(R.drawable.big_xo,R.drawable.big_xo);

	}	

}

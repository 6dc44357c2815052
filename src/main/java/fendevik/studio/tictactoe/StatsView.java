/*
 * Shows a full-screen top-5 statistics table for one difficulty level, with a close button and a
 * reset button. The constructor stores the table number, builds the paints and buttons, then loads
 * only the list that matches that table. onDraw lays out every line and text position as a
 * fraction of the stored screen size, sorts the list and prints up to five rows. A reset touch
 * deletes the matching file, clears the list, sets a reset_stats flag in the xo_settings
 * preferences and redraws. Closing, by button or back key, finishes the hosting StatsActivity, so
 * the context must be that activity.
 */
package fendevik.studio.tictactoe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import java.util.ArrayList;
import java.util.Collections;

import fendevik.studio.libs.Button;
import fendevik.studio.libs.FileManager;
import fendevik.studio.libs.Log;

public class StatsView extends View {
	private Button btnReset, btnClose;
	
	/**
	 * Last touch-down point; it is only written to the log in onDraw.
	 */
	int	x, y;
	/**
	 * Screen size passed in by the caller; all layout uses these values, not getWidth or
	 * getHeight.
	 */
	private int winWidth, winHeight;
	private Context context;
	private Paint backgroundPaint, txtPaint, titlePaint, linePaint;
	private FileManager fileManager1, fileManager2, fileManager3;
	private ArrayList<PlayerStats> userList1;
	private ArrayList<PlayerStats> userList2;
	private ArrayList<PlayerStats> userList3;
	/**
	 * Expected to be 1, 2 or 3; any other value loads nothing, draws only the background and
	 * buttons, and a reset only sets the preference flag.
	 */
	private int table;
	/**
	 * Recomputed from scratch on every drawRegularTable call, so no state carries over between
	 * draws.
	 */
	private int start_table, last_line;
	
	public StatsView(Context context, int table, int screenWidth, int screenHeight, String appPath) {
		super(context);
		setFocusable(true);
        setFocusableInTouchMode(true);
       
        this.table = table;
        this.context = context;
        fileManager1 = new FileManager(context, "lvl1_stats.txt", appPath);
        fileManager2 = new FileManager(context, "lvl2_stats.txt", appPath);
        fileManager3 = new FileManager(context, "lvl3_stats.txt", appPath);
        userList1 = new ArrayList<PlayerStats>();
        userList2 = new ArrayList<PlayerStats>();
        userList3 = new ArrayList<PlayerStats>();
        
        winWidth = screenWidth;
        winHeight = screenHeight;
        ((Activity) context).getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.initViewComponents(context);
        // Runs after the paints and buttons exist; the three lists start empty, so a missing file
        // still draws an empty table.
        this.loadFromFile();
	}

	// Table 1 (easy) is kept in the level 3 file, table 2 in level 1, table 3 in level 2
	private void loadFromFile() {
		switch(table){
		case 1:
			// When the file is absent the list keeps the empty instance made in the constructor.
			if(fileManager3.file.exists())
				userList3 = fileManager3.loadData();
			break;
		case 2:
			if(fileManager1.file.exists())
				userList1 = fileManager1.loadData();				
			break;
		case 3:
			if(fileManager2.file.exists())
				userList2 = fileManager2.loadData();
			break;
		}
		
	}


	private void initViewComponents(Context context){
		Log.d("Stats - initViewComponents start");
		backgroundPaint = new Paint();
	    backgroundPaint.setStyle(Paint.Style.FILL);
	    backgroundPaint.setColor(Color.BLACK);
	    
	    titlePaint = new Paint();
	    titlePaint.setTextSize(27);
	    titlePaint.setColor(getResources().getColor(R.color.stats_title));
	    titlePaint.setAntiAlias(true);
	    titlePaint.setTextAlign(Align.CENTER);
	    
	    txtPaint = new Paint();
	    txtPaint.setColor(getResources().getColor(R.color.stats_title));
	    txtPaint.setStyle(Paint.Style.FILL);
	    txtPaint.setTextSize(24);
	    txtPaint.setAntiAlias(true);
	    txtPaint.setTextAlign(Align.CENTER);
	    
	    linePaint = new Paint();
	    linePaint.setColor(Color.WHITE);
	    linePaint.setAntiAlias(true);
	    linePaint.setStrokeWidth(1);

	    Log.d("Stats - initViewComponents before buttons THIS:, winWidth: " + this.getWidth() + ", winHegith: " + this.getHeight());
	    Log.d("Stats - initViewComponents before buttons, winWidth: " + winWidth + ", winHegith: " + winHeight);
	    
	    btnReset = new Button(context, this, R.drawable.reset, R.drawable.reset_pressed, 1);
	    // Example for an assumed 480x800 screen: the reset button becomes 200x45 and the close
	    // button a 70x70 square sized from the height.
	    btnReset.Resize((int)(winWidth * 0.417), (int)(winHeight * 0.05625));
	    
	    btnClose = new Button(context, this, R.drawable.close, R.drawable.close, 1);
	    btnClose.Resize((int)(winHeight * 0.0875), (int)(winHeight * 0.0875));

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("Stats - onMeasure");
		// The parent's measure spec is ignored, so the measured size is always the stored screen
		// size.
		super.onMeasure(winWidth, winHeight);
        setMeasuredDimension(winWidth, winHeight); 
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if(e.getAction() == MotionEvent.ACTION_DOWN){
			Log.d("Stats - Touch");
			x = (int)e.getX();
			y = (int)e.getY();
			
			// Both buttons are tested against the same point, one after the other.
			if(btnClose.OnTouchButton((int)e.getX(), (int)e.getY())){
				setFocusable(false);
				clearFocus();
				((StatsActivity)getContext()).finish();
			}
			if(btnReset.OnTouchButton((int)e.getX(), (int)e.getY())){
				Log.d("Stats - Touch reset");
				switch(table){
					case 1:
						fileManager3.deleteFile();
						userList3.clear();
						break;
					case 2:
						fileManager1.deleteFile();
						userList1.clear();
						break;
					case 3:
						fileManager2.deleteFile();
						userList2.clear();
						break;
				}
				// Set after any reset and committed synchronously, so the flag is on disk before
				// the redraw.
				context.getSharedPreferences("xo_settings", 0).edit().putBoolean("reset_stats", true).commit();
				invalidate();
			}
		}
	    // Returning true for every event keeps this view receiving the rest of each gesture.
	    return true;
	}
	
	
	@Override
    public void onDraw(Canvas canvas) {
		Log.d("Stats - onDraw start x=" + x + ", y=" + y);
		Log.d("Stats - onDraw, width=" + this.getWidth() + " , height=" + this.getHeight());
		canvas.drawPaint(backgroundPaint);
		switch(table){
		case 1:
			Log.d("Stats - onDraw case 1");
			canvas.drawText("TOP 5 (EASY):", winWidth / 2, (float)(winHeight * 0.0875), titlePaint);
			drawRegularTable(canvas, userList3);
			break;
		case 2:
			Log.d("Stats - onDraw case 2");
			canvas.drawText("TOP 5 (MEDIUM):", winWidth / 2, (float)(winHeight * 0.0875), titlePaint);
			drawRegularTable(canvas, userList1);
			break;
		case 3:
			Log.d("Stats - onDraw case 3");
			canvas.drawText("TOP 5 (HARD):", winWidth / 2, (float)(winHeight * 0.0875), titlePaint);
			drawRegularTable(canvas, userList2);
			break;
		}
		Log.d("Stats - onDraw before buttons");
		// Button sizes and positions are reapplied on every draw: the close button sits on the
		// right edge and the reset button is centred on the bottom edge.
		btnClose.Resize((int)(winHeight * 0.0875), (int)(winHeight * 0.0875));
	    btnClose.MarginScreenBound(Button.side.RIGHT, 0);
		btnClose.SetButtonBounds();
		btnClose.DrawButton(canvas);
		btnReset.Resize((int)(winWidth * 0.417), (int)(winHeight * 0.05625));
		btnReset.SetGravity(Button.align.CENTER);
		btnReset.MarginScreenBound(Button.side.BOTTOM, 0);
		btnReset.SetButtonBounds();
		btnReset.DrawButton(canvas);
		Log.d("Stats - onDraw finish");
	}
	
	private void drawRegularTable(Canvas canvas, ArrayList<PlayerStats> userList){
		// Example with winHeight 800: the header band runs from 127 to 181, the header baseline is
		// 165, and five rows of 81 bring last_line to 586.
		start_table = (int)(winHeight * 0.159);
		canvas.drawLine(0, start_table, winWidth, start_table, linePaint);
		canvas.drawLine(0, start_table + (int)(winHeight * 0.068), winWidth, start_table + (int)(winHeight * 0.068), linePaint);
		last_line = start_table + (int)(winHeight * 0.068);
		int text_posY = last_line - (int)(winHeight * 0.02);
		for(int i=0; i<5; i++){
			canvas.drawLine(0, last_line + (int)(winHeight * 0.102), winWidth, last_line + (int)(winHeight * 0.102), linePaint);
			last_line += (int)(winHeight * 0.102);
		}
		// With winWidth 480: name_area is 160, value_area is 106, and the vertical lines are at
		// 160, 266 and 372.
		int name_area = (int) (winWidth * 0.33333334F);
		int value_area = (winWidth - name_area) / 3;
		Log.d("Stats - onDraw name_area=" + name_area);
		for(int i=0; i<3; i++){
			canvas.drawLine(name_area + i * value_area, start_table, name_area + i * value_area, last_line, linePaint);
		}
		Log.d("Stats - onDraw last vertical line x coordinate=" + (name_area + 2 * value_area));
		txtPaint.setTextSize(24);
		txtPaint.setColor(getResources().getColor(R.color.stats_title));
		canvas.drawText("name:", name_area / 2, text_posY, txtPaint);
		canvas.drawText("win:", name_area + value_area / 2, text_posY, txtPaint);
		// Each header is centred in its column; at width 480 the tie header sits at 319 and the
		// loss header at 425.
		canvas.drawText("tie:", name_area + 2 * value_area - value_area / 2, text_posY, txtPaint);
		canvas.drawText("loss:", name_area + 3 * value_area - value_area / 2, text_posY, txtPaint);
		
		txtPaint.setColor(Color.WHITE);
		// The first data baseline drops to the middle of the first row: at height 800 that is 165
		// + 30 + 45 = 240, and each later row adds 81.6.
		text_posY += (int)(winHeight * 0.0375) + (int)((winHeight * 0.1125) / 2);
		Log.d("Stats - before sorting, list.size=" + userList.size());
		// Sorts the caller's list in place by PlayerStats' natural order, so only the first five
		// after sorting are drawn.
		Collections.sort(userList);
		for(int i=0; i<userList.size() && i<5; i++){
			txtPaint.setTextSize(24);
			// Names longer than eight characters are drawn at size 16 to fit the name column.
			if(userList.get(i).name.length() > 8) txtPaint.setTextSize(16);
			canvas.drawText(userList.get(i).name, name_area / 2, (int)(text_posY + winHeight * i * 0.102), txtPaint);
			txtPaint.setTextSize(28);
			// If any one of the three scores exceeds 9999, all three numbers in that row drop to
			// size 16.
			if(userList.get(i).winScore > 9999 || userList.get(i).tieScore > 9999 || userList.get(i).lossScore > 9999) txtPaint.setTextSize(16);
			
			canvas.drawText("" + userList.get(i).winScore, name_area + value_area / 2, (int)(text_posY + winHeight * i * 0.102), txtPaint);
			// The offsets 3/2 and 5/2 of value_area place the tie and loss values under the
			// centres of their headers.
			canvas.drawText("" + userList.get(i).tieScore, name_area + 3 * value_area / 2, (int)(text_posY + winHeight * i * 0.102), txtPaint);
			canvas.drawText("" + userList.get(i).lossScore, name_area + 5 * value_area / 2, (int)(text_posY + winHeight * i * 0.102), txtPaint);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// The repeat-count check makes only the first press act, not the auto-repeats of a held
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setFocusable(false);
			clearFocus();
			deleteImages();
			((StatsActivity)getContext()).finish();
			res = true;
		} 
		else{
			// Other keys fall through to the default View handling.
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}
	
	/**
	 * Frees the bitmaps held by both buttons through their own deleteImages.
	 */
	public void deleteImages(){
		btnReset.deleteImages();
		btnClose.deleteImages();
	}
	
}

/*
 * Draws a two-state image button on a canvas and tests touches against it. The image kind fixed at
 * construction (1 drawable, 2 bitmap) decides how the ImageManager loads, draws and recycles the
 * images. Placement methods move only the top-left point pos. SetButtonBounds then turns pos and
 * the current size into the drawing rectangle, so it must run after positioning or resizing and
 * before DrawButton. OnTouchButton latches the pressed state, and callers reset it with
 * SetButtonPressed.
 */
package fendevik.studio.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import fendevik.studio.tictactoe.ImageManager;

public class Button {

	public static final class side {
		public static final int RIGHT = 1;
		public static final int BOTTOM = 2;
		public static final int LEFT = 3;
		public static final int TOP = 4;
	}

	public static final class align {
		public static final int CENTER = 1;
		public static final int LEFT = 2;
		public static final int RIGHT = 3;
	}

	public static final class imageType {
		public static final int DRAWABLE = 1;
		public static final int BITMAP = 2;
	}

	private View view;
	private ImageManager imgManager;
	private int resID, resID_pressed;

	private Rect rect;
	private Point pos;

	/**
	 * These start as the unpressed image's own size and stay 0 when imageType is neither 1 nor 2.
	 */
	public int OBJECT_WIDTH, OBJECT_HEIGHT;
	private boolean BUTTON_PRESSED;
	
	// the field shadows the imageType class, so its values are written as literals
	private int imageType;

	public Button(Context context, View _view, int resID, int resID_pressed, int imageType) {
		imgManager = new ImageManager(context);
		view = _view;
		this.imageType = imageType;
		this.resID = resID;
		this.resID_pressed = resID_pressed;

		rect = new Rect();
		pos = new Point(0, 0);

		BUTTON_PRESSED = false;
		
		switch (imageType) {
		case 1:
			// drawable button
			imgManager.addDrawable(resID);
			imgManager.addDrawable(resID_pressed);
			OBJECT_WIDTH = imgManager.getDrawableWidth(resID);
			OBJECT_HEIGHT = imgManager.getDrawableHeight(resID);			
			break;
		case 2:
			// bitmap button
			imgManager.addBitmap(resID);
			imgManager.addBitmap(resID_pressed);
			OBJECT_WIDTH = imgManager.getBitmapWidth(resID);
			OBJECT_HEIGHT = imgManager.getBitmapHeight(resID);			
			break;
		default:
			// do nothing
			break;
		}
	}

	/**
	 * Changes only the stored size; the drawn rectangle follows after the next SetButtonBounds.
	 */
	public void Resize(int _width, int _height) {
		OBJECT_WIDTH = _width;
		OBJECT_HEIGHT = _height;
	}

	public void DrawButton(Canvas canvas) {
		switch (imageType) {
		case 1:
			// drawable button
			if (!BUTTON_PRESSED) {
				imgManager.getDrawable(resID).draw(canvas);
			} else {
				imgManager.getDrawable(resID_pressed).draw(canvas);
			}			 		
			break;
		case 2:
			// bitmap button
			if (!BUTTON_PRESSED) {
				// The whole bitmap is scaled into rect, so it appears where the last
				// SetButtonBounds or OnTouchButton put rect.
				canvas.drawBitmap(imgManager.getBitmap(resID), null, rect , null);
			} else {
				canvas.drawBitmap(imgManager.getBitmap(resID_pressed), null, rect , null);
			}
			break;
		default:
			// do nothing
			break;
		}
	}

	public void SetButtonBounds() {
		rect = new Rect(pos.x, pos.y, pos.x + OBJECT_WIDTH, pos.y
				+ OBJECT_HEIGHT);
		// Both states share the same bounds, so switching the pressed state never moves the image.
		imgManager.setDrawableBounds(resID, rect);
		imgManager.setDrawableBounds(resID_pressed, rect);
	}

	/**
	 * Places this button beside btn with a gap of px. For RIGHT, btn at (10, 20) and 100 wide with
	 * px 5 gives (115, 20). LEFT and TOP subtract this button's own size instead.
	 */
	public void MarginButton(Button btn, int side, int px) {
		switch (side) {
		case Button.side.RIGHT:
			pos.y = btn.pos.y;
			pos.x = btn.pos.x + btn.OBJECT_WIDTH + px;
			break;
		case Button.side.BOTTOM:
			pos.y = btn.pos.y + btn.OBJECT_HEIGHT + px;
			pos.x = btn.pos.x;
			break;
		case Button.side.LEFT:
			pos.y = btn.pos.y;
			pos.x = btn.pos.x - px - OBJECT_WIDTH;
			break;
		case Button.side.TOP:
			pos.y = btn.pos.y - px - OBJECT_HEIGHT;
			pos.x = btn.pos.x;
			break;
		default:
			break;
		}
	}

	/**
	 * Sets one coordinate px away from a view edge using the view's current size, so it only means
	 * something after the view has been laid out.
	 */
	public void MarginScreenBound(int side, int px) {
		switch (side) {
		case Button.side.RIGHT:
			pos.x = view.getWidth() - (OBJECT_WIDTH + px);
			break;
		case Button.side.BOTTOM:
			pos.y = view.getHeight() - (OBJECT_HEIGHT + px);
			break;
		case Button.side.LEFT:
			pos.x = px;
			break;
		case Button.side.TOP:
			pos.y = px;
			break;
		default:
			break;
		}
	}

	public void SetGravity(int align) {
		switch (align) {
		case Button.align.CENTER:
			// Uses integer halves: a 480-wide view and a 100-wide button give x = 240 - 50 = 190.
			pos.x = view.getWidth() / 2 - OBJECT_WIDTH / 2;
			pos.y = view.getHeight() / 2 - OBJECT_HEIGHT / 2;
			break;
		case Button.align.LEFT:
			pos.x = 0;
			break;
		case Button.align.RIGHT:
			pos.x = view.getWidth() - OBJECT_WIDTH;
			break;
		default:
			break;
		}
	}

	public void SetPosition(int x, int y) {
		pos = new Point(x, y);
	}

	public boolean OnTouchButton(int x, int y) {
		// The hit rectangle is rebuilt from the current pos and size, so touches follow moves even
		// before SetButtonBounds. It also replaces the rectangle that bitmaps draw into.
		rect = new Rect(pos.x, pos.y, pos.x + OBJECT_WIDTH, pos.y + OBJECT_HEIGHT);
		
		if (rect.contains(x, y)) {
			BUTTON_PRESSED = true;
			return true;
		} else {
			return false;
		}
	}

	public boolean GetButtonPressed() {
		return BUTTON_PRESSED;
	}

	public void SetButtonPressed(boolean pressed) {
		BUTTON_PRESSED = pressed;
	}

	public void deleteImages() {
		// drawable button
		if (imageType == 1) {
			imgManager.recycleDrawables();
		} else {
			imgManager.recycleBitmaps();
		}
	}

	/**
	 * Reloads the images after deleteImages. Drawing still looks up the IDs given to the
	 * constructor, and the size is not recomputed.
	 */
	public void recoverImages(int resID, int resID_pressed) {
		switch (imageType) {
		case 1:
			// drawable button
			imgManager.addDrawable(resID);
			imgManager.addDrawable(resID_pressed);			
			break;
		case 2:
			// bitmap button
			imgManager.addBitmap(resID);
			imgManager.addBitmap(resID_pressed);			
			break;
		default:
			// do nothing
			break;
		}
	}
}

/*
 * Caches a view's drawables and bitmaps by resource id in two sparse arrays. Each getter loads on
 * first use, so callers need no add step. Scaled bitmaps share the bitmap array under a
 * complemented key, and recycleBitmaps frees that whole array at once, after which the getters
 * decode afresh. The two decode helpers at the end fill no cache; their bitmaps belong to the
 * caller.
 */
package fendevik.studio.tictactoe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Loads and keeps the drawables and bitmaps of one view, keyed by resource id.
 * Getters load lazily, so images come back after a recycle.
 */
public class ImageManager {
	private Resources res;
	private SparseArray<Drawable> drawables = new SparseArray<Drawable>();
	private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

	public ImageManager(Context context) {
		res = context.getResources();
	}

	/**
	 * Loads only when the id is missing, so repeated adds keep the first drawable and the bounds
	 * set on it.
	 */
	public void addDrawable(int resId) {
		if (drawables.get(resId) == null)
			drawables.put(resId, res.getDrawable(resId, null));
	}

	public Drawable getDrawable(int resId) {
		addDrawable(resId);
		return drawables.get(resId);
	}

	public int getDrawableWidth(int resId) {
		return getDrawable(resId).getIntrinsicWidth();
	}

	public int getDrawableHeight(int resId) {
		return getDrawable(resId).getIntrinsicHeight();
	}

	/**
	 * Only a drawable already loaded gets bounds; an id never fetched is skipped, not loaded.
	 */
	public void setDrawableBounds(int resId, Rect rect) {
		Drawable d = drawables.get(resId);
		if (d != null)
			d.setBounds(rect);
	}

	// drawables come from the resources' shared cache, so only the references are dropped
	public void recycleDrawables() {
		drawables.clear();
	}

	public void addBitmap(int resId) {
		if (bitmaps.get(resId) == null)
			bitmaps.put(resId, BitmapFactory.decodeResource(res, resId));
	}

	public Bitmap getBitmap(int resId) {
		addBitmap(resId);
		return bitmaps.get(resId);
	}

	// kept under its own key, so the unscaled bitmap of the same id stays apart
	public Bitmap getBitmap(int resId, int width, int height) {
		// The complement turns a nonnegative id into a negative key, e.g. ~5 is -6, so it never
		// meets a plain id in the same array.
		int key = ~resId;
		Bitmap bmp = bitmaps.get(key);
		// A cached scaled bitmap is reused only at the exact size asked; any other size decodes,
		// scales and replaces it.
		if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
			bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, resId), width, height, true);
			bitmaps.put(key, bmp);
		}
		return bmp;
	}

	public int getBitmapWidth(int resId) {
		return getBitmap(resId).getWidth();
	}

	public int getBitmapHeight(int resId) {
		return getBitmap(resId).getHeight();
	}

	public void recycleBitmaps() {
		// Every entry is recycled, scaled ones included, so bitmaps handed out earlier cannot be
		// drawn after this.
		for (int i = 0; i < bitmaps.size(); i++)
			bitmaps.valueAt(i).recycle();
		bitmaps.clear();
	}

	/**
	 * Decodes an image subsampled by the largest power of two that keeps it at least the
	 * requested size; a size that is not positive decodes it whole.
	 */
	public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		// Example: a 2000x1000 image asked at 400x300 halves once to 1000x500, since halving again
		// gives a height of 250, below 300; inSampleSize ends at 2.
		if (reqWidth > 0 && reqHeight > 0)
			while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
				inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	// always a new bitmap: the caller recycles it
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		Bitmap resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
		// createScaledBitmap may hand back the source itself when the size is unchanged, and
		// copying keeps the result apart from bm; note that the height parameter comes before the
		// width.
		return resized == bm ? bm.copy(bm.getConfig(), false) : resized;
	}
}

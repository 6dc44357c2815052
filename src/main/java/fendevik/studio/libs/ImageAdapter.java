/*
 * Feeds a Gallery a strip that seems endless and repeats three drawable images in order.
 */
package fendevik.studio.libs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import fendevik.studio.tictactoe.R;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private static final String TAG = "myLogs";
    private int gallery_width, gallery_height;

    public final Integer[] imageID = {
            R.drawable.set1, R.drawable.set2, R.drawable.set3
    };

    public ImageAdapter(Context c) {
        mContext = c;
    }


    public int getCount() {
        // The huge count lets the gallery scroll almost without end, and positions wrap through
        // getPosition.
        return Integer.MAX_VALUE;
    }

    /**
     * Maps any position onto an index into imageID: position 7 gives 7 % 3 = 1, the second image.
     */
    int getPosition(int position) {
        return position >= imageID.length ? position % imageID.length
                : position;
    }

    // возвращает индекс картинки для заданной позиции
    public Object getItem(int position) {
        // Returns the wrapped index, not the drawable resource.
        return getPosition(position);
    }

    // возвращает id элемента
    public long getItemId(int position) {
        return getPosition(position);
    }

    /**
     * Must be set before views are built; otherwise each ImageView gets zero width and height.
     */
    public void setViewSizes(int width, int height) {
        gallery_width = width;
        gallery_height = height;
    }

    // Возвращает View, который будет показан
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call builds a fresh ImageView.
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(new Gallery.LayoutParams(gallery_width, gallery_height));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        position = getPosition(position);
        view.setImageResource(imageID[position]);
        return view;
    }
}

/*
 * Hosts the game screen: it locks portrait, fullscreen and untitled, and stacks a full-size
 * GameView under a bottom-centred banner ad in a FrameLayout, then loads the banner. On creation
 * it also fetches the analytics tracker and shows a full-screen ad. It reports start and stop to
 * Google Analytics. On destruction it shows the full-screen ad again and releases the game view.
 */
package fendevik.studio.tictactoe;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import fendevik.studio.libs.Analytics;
import fendevik.studio.libs.FullScreenAd;
import fendevik.studio.libs.Log;

public class GameActivity extends Activity {

    private FrameLayout layout;
    private GameView mGameView;
    private AdView adView;
    private AdRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features must be requested before setContentView adds content, which happens
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
        mGameView = new GameView(this);

        adView= new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);

        layout= new FrameLayout(this);
        FrameLayout.LayoutParams mGl=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams adsP=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        // FrameLayout draws children in the order they were added, so the banner added second lies
        // over the bottom of the game view.
        layout.addView(mGameView,mGl);
        layout.addView(adView,adsP);

        setContentView(layout);
        // set-up values for banner
        request=new AdRequest.Builder().build();
        adView.loadAd(request);

        try{
            // The cast fails unless the application class extends Analytics; any exception is
            // logged, and the full-screen ad is then skipped.
            Analytics application = (Analytics) getApplication();
            application.getTracker();
            FullScreenAd.getInstance().showAd();
        }catch (Exception e){Log.e("MainActivity, onCreate :  "+e.getMessage());}
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }catch (Exception e){Log.e(e);}
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }catch (Exception e){Log.e(e);}
    }

    @Override
    protected void onDestroy() {
        Log.d("destroy game activity");

        try {
            // The ad is shown before the superclass teardown; a failure is only logged and
            // teardown goes on.
            FullScreenAd.getInstance().showAd();
        }catch (Exception e){Log.e("MainActivity, Destroy :  "+e.getMessage());}

        super.onDestroy();
        // The reference is dropped after Destroy, so the null check stops a second call.
        if (mGameView!=null) {mGameView.Destroy(); mGameView=null;}
        Log.d("destroy game activity finished");
    }

}

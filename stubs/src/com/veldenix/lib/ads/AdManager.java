// Stand-in for the in-house ad library (com.veldenix.lib.ads over AdMob mediation): no ad server is
// reached. A load leaves an empty ad of that format ready; showing it closes it at once. A rewarded
// ad earns its reward only when a test's own call (setRewardEarned) says it was watched to the end.
// The banner only keeps its visibility.
package com.veldenix.lib.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.EnumSet;

import app.ads.core.AdFormat;

public class AdManager {

    public interface Listener {
        void onAdShown(AdFormat format);

        void onAdClosed(AdFormat format, boolean rewarded);

        void onAdFailed(AdFormat format);
    }

    private final Activity activity;
    private final RelativeLayout layout;
    private final EnumSet<AdFormat> loaded = EnumSet.noneOf(AdFormat.class);
    private boolean bannerVisible;
    private boolean rewardEarned;
    private boolean destroyed;

    public AdManager(Activity activity, RelativeLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public synchronized void load(AdFormat format) {
        if (!destroyed) loaded.add(format);
    }

    public synchronized boolean isLoaded(AdFormat format) {
        return loaded.contains(format);
    }

    public void show(AdFormat format, Listener listener) {
        boolean rewarded;
        synchronized (this) {
            if (!loaded.remove(format)) {
                listener.onAdFailed(format);
                return;
            }
            rewarded = format == AdFormat.REWARDED && rewardEarned;
            rewardEarned = false;
        }
        listener.onAdShown(format);
        listener.onAdClosed(format, rewarded);
    }

    public synchronized void setBannerVisible(boolean visible) {
        bannerVisible = visible && !destroyed;
    }

    public synchronized boolean isBannerVisible() {
        return bannerVisible;
    }

    /** A test's own call: the next rewarded ad shown is watched to the end. */
    public synchronized void setRewardEarned(boolean earned) {
        rewardEarned = earned;
    }

    public synchronized void destroy() {
        destroyed = true;
        loaded.clear();
        bannerVisible = false;
    }
}

// Stand-in for AdMob's own mediation adapter: only its class names the extras of an ad request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

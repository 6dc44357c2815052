// Stand-in for the Unity Ads mediation adapter of AdMob: only its class names the extras of an ad
// request.
package com.google.ads.mediation.unity;

public class UnityMediationAdapter {
}

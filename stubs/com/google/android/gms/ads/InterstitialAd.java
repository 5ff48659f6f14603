// Stand-in for Google Mobile Ads (an ad service, not rebuilt; the served SDK needs AndroidX):
// a full-screen ad that never shows anything.
package com.google.android.gms.ads;

public class InterstitialAd {
}

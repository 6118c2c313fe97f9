package com.facebook.ads;

/**
 * Stand-in for the Audience Network's ad listener: loaded, failed, and logged impression.
 */
public abstract class AbstractAdListener {

    public void onAdLoaded(Ad ad) {
    }

    public void onError(Ad ad, AdError error) {
    }

    public void onLoggingImpression(Ad ad) {
    }
}

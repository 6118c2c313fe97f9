package com.facebook.ads;

/**
 * Stand-in for the Audience Network's ad listener: loaded, failed, and logged impression.
 */
public abstract class a_2 {

    public void a(Ad ad) {
    }

    public void a(Ad ad, AdError error) {
    }

    public void e(Ad ad) {
    }
}

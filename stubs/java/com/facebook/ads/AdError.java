package com.facebook.ads;

/**
 * Stand-in for the Audience Network's error: no ad is served.
 */
public class AdError {
}

package com.google.android.gms.internal.ads;

/**
 * Stand-in for the ads SDK's internal step type that aga, agc and agh implement.
 */
interface afv {
    void a(byte[] input, byte[] output);
}

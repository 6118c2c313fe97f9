package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime that the Android build tools inject.
 */
public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}

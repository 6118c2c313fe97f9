package app.kit.sdk.core;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's bootstrap: it accepts the kits and starts none of them.
 */
public final class KitInitializer {

    public static void start(Context context, Kit... kits) {
    }
}

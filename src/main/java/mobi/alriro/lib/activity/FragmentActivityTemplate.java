package mobi.alriro.lib.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base class of the app's activities.
 */
public class FragmentActivityTemplate extends FragmentActivity {
}

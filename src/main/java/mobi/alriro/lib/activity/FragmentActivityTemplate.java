package mobi.alriro.lib.activity;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * Base class of the app's activities, with a loading indicator that any thread may show and hide.
 */
public class FragmentActivityTemplate extends FragmentActivity {
    private ProgressDialog loadingDialog;

    protected void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(FragmentActivityTemplate.this);
                    loadingDialog.setCancelable(false);
                }
                loadingDialog.show();
            }
        });
    }

    protected void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Clears what was left showing when the screen was last left: the loading indicator.
     */
    protected void resetStates() {
        dismissLoading();
    }
}

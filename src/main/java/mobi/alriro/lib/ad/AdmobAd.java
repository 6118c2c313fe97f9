package mobi.alriro.lib.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * A banner from the mobile ads SDK.
 */
public class AdmobAd {
    private AdView adView;

    /**
     * Puts a banner into the container and asks for an ad.
     */
    public void load(Context context, ViewGroup container, String adUnitId) {
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public AdView getAdView() {
        return adView;
    }
}

package mobi.alriro.lib.ad;

/**
 * Makes the ad of the provider that the app uses.
 */
public class AdFactory {

    public static Object getAd() {
        return new AdmobAd();
    }
}

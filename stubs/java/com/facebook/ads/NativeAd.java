package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for the Audience Network's native ad: none is ever served, so loading ends in the
 * listener's failure callback on the main thread, and the ad's texts are empty.
 */
public class NativeAd implements Ad {
    private a_2 listener;

    public static class Image {
    }

    public NativeAd(Context context, String placementId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(NativeAd.this, new AdError());
                }
            }
        });
    }

    public void t() {
    }

    public String f() {
        return "";
    }

    public String g() {
        return "";
    }

    public String h() {
        return "";
    }

    public String i() {
        return "";
    }

    public Image d() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }
}

package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view: a plain View that a layout can hold. It loads and
 * shows no ad; the lifecycle calls only keep the last request.
 */
public class AdView extends View {
    private AdRequest mRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        mRequest = request;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mRequest = null;
    }
}

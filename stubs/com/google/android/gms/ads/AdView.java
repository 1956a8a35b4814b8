/*
 * Stand-in for the Mobile Ads SDK's AdView, which no registry here serves: there is no ad server,
 * so it shows nothing and keeps the last request it was asked to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}

// Stand-in for Google Mobile Ads' banner view (not served here; an ad service): a plain view that
// shows where the ad would be; with no ad network a load changes nothing.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
    }

    /**
     * Does nothing here; the real AdView fetches an ad.
     */
    fun loadAd(request: AdRequest) {}
}

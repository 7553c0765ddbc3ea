// Stand-in for Google Mobile Ads (not served here; an ad service): there is no ad network.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}
}

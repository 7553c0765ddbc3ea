// Stand-in for Google Mobile Ads' load error (not served here; an ad service).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)

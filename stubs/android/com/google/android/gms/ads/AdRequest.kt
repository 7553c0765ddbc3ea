// Stand-in for Google Mobile Ads' ad request (not served here; an ad service).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

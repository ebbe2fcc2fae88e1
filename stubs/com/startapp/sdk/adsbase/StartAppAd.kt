// Stand-in for the StartApp ad SDK, which no registry here serves; ad services are not rebuilt.
// It holds the one member that the app calls, and shows no ad.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.os.Bundle

object StartAppAd {
    @JvmStatic
    fun showSplash(activity: Activity, savedInstanceState: Bundle?) {
    }
}

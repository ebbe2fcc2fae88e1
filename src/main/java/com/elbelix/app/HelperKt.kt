@file:JvmName("HelperKt")

package com.elbelix.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.widget.ImageView
import com.squareup.picasso.Picasso

fun ImageView.loadUrl(url: String) {
    Picasso.get().load(url).into(this)
}

fun ImageView.loadPath(path: String) {
    // The path is relative to the app's assets folder.
    Picasso.get().load("file:///android_asset/$path").into(this)
}

fun Context.isInstalledPackage(packageName: String): Boolean {
    var isInstalled = false
    try {
        // This throws when the package is absent, so any exception counts as not installed.
        packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        isInstalled = true
    } catch (ignore: Exception) { }
    return isInstalled
}

fun Context.hasInternetConnection(): Boolean {
    var hasConnected = false
    try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any exception here, including a failed cast, reports no connection.
        if (cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected) {
            hasConnected = true
        }
    } catch (ignore: java.lang.Exception) {
    }
    return hasConnected
}

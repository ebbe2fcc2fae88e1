/*
 * Loads a JSON theme catalogue and reports the themes that are not yet installed to a Delegate on
 * the main looper. initiate reads the cache file or starts a background fetch. complete parses the
 * text, drops installed packages, sorts newest first and posts success. As a side effect, complete
 * also fills the launcher fields. InitiateTask writes the cache and sets time, so later initiate
 * calls prefer the cache. Top-level extensions load images with Picasso and check installed
 * packages and connectivity.
 */
package com.elbelix.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Helper {

    interface Delegate {
        fun success(dataList: List<Data>)
        fun error()
    }

    private var time = 0L
    private var threadRunning = false
    private val mainHandler = Handler(Looper.getMainLooper())

    var LAUNCHER_PACKAGE_NAME = ""
    var LAUNCHER_INTENT_ACTION = ""

    fun initiate(context: Context, delegate: Delegate) {
        val file = File(context.cacheDir, "dataList")
        // The cache is used once a fetch has succeeded in this process or when offline; if the
        // cached text yields no themes, control falls through to the network path.
        if ((time > 0 || !context.hasInternetConnection()) && file.exists()) {
            val string = file.readText()
            if (complete(string, context, delegate))
                return
        }
        if (!context.hasInternetConnection()) {
            delegate.error(); return
        }
        // Only one fetch runs at a time, and a call made during a fetch returns without notifying
        // its delegate.
        if (threadRunning) return
        threadRunning = true
        Thread(InitiateTask(delegate, context, file)).start()
    }

    /**
     * Returns true only when at least one uninstalled theme remains and success has been posted;
     * otherwise callers fall back to fetching or to error.
     */
    private fun complete(jsonString: String, context: Context, delegate: Delegate): Boolean {
        var completed = false
        try {
            val json = JSONObject(jsonString)
            val dataList: MutableList<Data> = ArrayList()
            try {
                // The "helper" value is Base64 of a JSON array whose first two strings become the
                // launcher fields; on any failure the previous values stay.
                val launcher = JSONArray(String(Base64.decode(json.getString("helper"), Base64.DEFAULT), Charsets.UTF_8))
                LAUNCHER_PACKAGE_NAME = launcher.getString(0)
                LAUNCHER_INTENT_ACTION = launcher.getString(1)
            } catch (ignore: Exception) { }
            val themes = json.optJSONArray("themes")
            if (themes != null) {
                for (i in 0 until themes.length()) {
                    try {
                        val data = fromJson(themes.getJSONObject(i))
                        // Entries whose package is already installed are left out.
                        if (!context.isInstalledPackage(data.packName)) {
                            dataList.add(data)
                        }
                    } catch (ignore: JSONException) { }
                }
            }
            if (dataList.isNotEmpty()) {
                if (dataList.size > 1) {
                    // Newest first, so times 5, 9, 7 become 9, 7, 5.
                    dataList.sortWith(compareByDescending { it.time })
                }
                mainHandler.post { delegate.success(dataList) }
                completed = true
            }
        } catch (ignore: Exception) { }
        return completed
    }

    /**
     * Throws JSONException when any key is absent, which complete catches to skip only that entry.
     */
    private fun fromJson(json: JSONObject): Data {
        return Data(
            json.getString("title"),
            json.getString("pack"),
            json.getString("thumb"),
            json.getLong("time")
        )
    }

    /**
     * Fetches the catalogue from the catalogue_url setting into the cache file, which later calls
     * read, and completes with it. A failed fetch, or no theme left, reports error on the main looper.
     */
    private class InitiateTask(val delegate: Delegate, val context: Context, val file: File) : Runnable {
        override fun run() {
            try {
                val string = URL(context.getString(R.string.catalogue_url)).readText()
                file.writeText(string)
                // Setting time makes later initiate calls try the cache first.
                time = System.currentTimeMillis()
                if (complete(string, context, delegate))
                    return
            } catch (ignore: Exception) {
            } finally {
                // Cleared in finally, so a later initiate can start a new fetch after a failure
                // too.
                threadRunning = false
            }
            // Reached when the fetch threw or complete found no theme.
            mainHandler.post { delegate.error() }
        }
    }

}

fun ImageView.loadUrl(url: String) {
    Picasso.get().load(url).into(this)
}

fun ImageView.loadPath(path: String) {
    // The path is resolved inside the app's assets.
    Picasso.get().load("file:///android_asset/$path").into(this)
}

fun Context.isInstalledPackage(packageName: String): Boolean {
    var isInstalled = false
    try {
        // getPackageInfo throws for an unknown package, so any exception counts as not installed.
        packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        isInstalled = true
    } catch (ignore: Exception) { }
    return isInstalled
}

fun Context.hasInternetConnection(): Boolean {
    var hasConnected = false
    try {
        // Any exception here, or no active network, yields false.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected) {
            hasConnected = true
        }
    } catch (ignore: Exception) {
    }
    return hasConnected
}

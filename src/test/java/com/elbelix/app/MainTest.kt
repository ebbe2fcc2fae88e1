/*
 * Drives Main under Robolectric through its grid, cache, screenshot viewer, apply, rate and menu
 * flows, checking the views, intents, dialogs, clipboard and preferences it leaves. Each test sets
 * shadow state first, such as installed packages, no active network, a cache file or preference
 * values, because Main reads it while it starts. loaded() starts the local catalogue server at
 * most once per test and stopServer ends it afterwards. loadedFromCache() instead turns the
 * network off and writes the catalogue into cacheDir/dataList.
 */
package com.elbelix.app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elbelix.app.Host.grid
import com.elbelix.app.Host.imagesShown
import com.elbelix.app.Host.names
import com.melrario.theme.Main
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Passing null to setActiveNetworkInfo makes the device report no network, which is how tests
     * force the offline path.
     */
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * The tests seed this preference file before a launch and read back the apply and rate keys
     * after one.
     */
    private val pref = app.getSharedPreferences("com.squareup.picasso_pref", 0)
    /**
     * Stays null unless loaded() or a test starts the server.
     */
    private var server: Process? = null

    @After
    fun stopServer() {
        server?.destroy()
        // waitFor blocks until the process has exited, so the port is free when the next test
        // binds it.
        server?.waitFor()
    }

    /**
     * Registers a bare PackageInfo carrying only the name, so Main sees the package as installed.
     * Tests use this to drop a theme from the grid or to make the launcher present.
     */
    private fun install(packageName: String) =
            shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    private fun launchUntilGrid() = Host.launch().also { main -> Host.idleUntil { main.grid().isNotEmpty() } }

    /** Main with the catalogue stand-in, once its grid shows. */
    private fun loaded(): Main {
        // A second call in the same test reuses the running server.
        if (server == null) server = Host.serveCatalogue()
        return launchUntilGrid()
    }

    /** Main offline with [document] (the stand-in's catalogue) in its cache, once its grid shows. */
    private fun loadedFromCache(document: String = File(CATALOGUE).readText()): Main {
        // The network is switched off and the file written before launch, so Main finds the cache
        // as it starts.
        connectivity.setActiveNetworkInfo(null)
        File(app.cacheDir, "dataList").writeText(document)
        return launchUntilGrid()
    }

    private fun Main.rowCount() = findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount

    private fun Main.click(id: Int) = findViewById<View>(id).performClick()

    private fun clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the button's handler posted before the test asserts on it.
        shadowOf(app.mainLooper).idle()
    }

    private fun latestTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun startShowsTheHeaderAndTheLoadingRowUntilTheCatalogueComes() {
        val main: Main
        // A catalogue server that takes the request and doesn't answer yet.
        ServerSocket(Host.PORT, 1, InetAddress.getByName("127.0.0.1")).use {
            main = Host.launch()
            Host.idleUntil { main.imagesShown() }
            assertEquals(app.getString(R.string.apply_theme_1), main.findViewById<TextView>(R.id.bapply).text)
            // Child 0 is the header, and child 1 is the loading row shown while the request is
            // pending.
            assertTrue(main.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(1) is ProgressBar)
        }
        // The request fails: the header alone stays.
        Host.idleUntil { main.rowCount() == 1 }
    }

    @Test
    fun catalogueShowsThemesNotInstalledNewestFirstAndATapOpensTheStorePage() {
        // With this theme installed it is left out of the grid. Offline tests, which install
        // nothing, show Forest first.
        install("org.example.theme.forest")
        val main = loaded()
        Host.idleUntil { main.imagesShown() }
        assertEquals(listOf("Rose", "Dusk", "Cocoa", "Lagoon"), main.names())
        // The fetched document is cached byte for byte, which loadedFromCache relies on.
        assertEquals(File(CATALOGUE).readText(), File(app.cacheDir, "dataList").readText())
        main.grid()[0].itemView.performClick()
        assertEquals("market://details?id=org.example.theme.rose", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun offlineShowsTheCacheWithoutBrokenEntriesElseTheHeaderAlone() {
        connectivity.setActiveNetworkInfo(null)
        assertEquals(1, Host.launch().rowCount())
        // Prepends an entry that has no time field. The expected names show that this entry is
        // dropped while the other five entries stay.
        val main = loadedFromCache(File(CATALOGUE).readText()
                .replace("\"themes\": [", "\"themes\": [{\"title\": \"No time\", \"pack\": \"a.b\", \"thumb\": \"x\"},"))
        assertEquals(listOf("Forest", "Rose", "Dusk", "Cocoa", "Lagoon"), main.names())
    }

    @Test
    fun viewerOpensAtTheTappedScreenshotAndClosesByPageCloseOrBack() {
        connectivity.setActiveNetworkInfo(null)
        val main = Host.launch()
        val over = main.findViewById<View>(R.id.over)
        val pager = main.findViewById<ViewPager>(R.id.pager)
        // screen_2 opens the pager at index 1, and screen_3 later opens it at index 2.
        main.click(R.id.screen_2)
        shadowOf(app.mainLooper).idle()
        assertEquals(View.VISIBLE, over.visibility)
        assertEquals(1, pager.currentItem)
        // Tapping a page closes the viewer, just as the close button and Back do below.
        pager.getChildAt(0).performClick()
        assertEquals(View.GONE, over.visibility)
        main.click(R.id.screen_3)
        assertEquals(2, pager.currentItem)
        main.click(R.id.close)
        assertEquals(View.GONE, over.visibility)
        main.click(R.id.screen_1)
        // The first Back closes the viewer without finishing. The second Back, with the viewer
        // closed, finishes Main.
        main.onBackPressed()
        assertEquals(View.GONE, over.visibility)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun applyWithNoLauncherKnownOffersARetryThatLoads() {
        Helper.LAUNCHER_PACKAGE_NAME = ""
        val main = Host.launch()
        // No catalogue server yet: the fetch fails.
        Host.idleUntil { main.rowCount() == 1 }
        // With no launcher name and only the header loaded, apply shows the network error dialog,
        // whose positive button fetches again.
        main.click(R.id.bapply)
        assertEquals(app.getString(R.string.network_error_title), latestTitle())
        server = Host.serveCatalogue()
        clickPositive()
        // All five catalogue entries show, since no theme is installed here.
        Host.idleUntil { main.names().size == 5 }
    }

    @Test
    fun applyHandsTheThemeToTheInstalledLauncher() {
        install("org.example.launcher")
        val main = loaded()
        // With the launcher installed the button reads apply_theme. The start test shows
        // apply_theme_1 when no launcher is installed.
        assertEquals(app.getString(R.string.apply_theme), main.findViewById<TextView>(R.id.bapply).text)
        main.click(R.id.bapply)
        val intent = shadowOf(main).nextStartedActivity
        // The action is the launcher package plus ".APPLY_THEME". The intent is limited to that
        // package, and its "package" extra names this app. Applying also stamps KEY_APPLY_TIME and
        // finishes Main.
        assertEquals("org.example.launcher.APPLY_THEME", intent.action)
        assertEquals("org.example.launcher", intent.`package`)
        assertEquals("com.melrario.theme", intent.getStringExtra("package"))
        assertTrue(pref.getLong(Base.KEY_APPLY_TIME, 0) > 0)
        assertTrue(main.isFinishing)
    }

    @Test
    fun applyWithoutTheLauncherOpensItsStorePageAndCopiesThisPackageName() {
        // Nothing is installed here, so apply finds no launcher.
        val main = loadedFromCache()
        main.click(R.id.bapply)
        assertEquals(app.getString(R.string.app_not_found_title), latestTitle())
        clickPositive()
        assertEquals("market://details?id=org.example.launcher", shadowOf(main).nextStartedActivity.dataString)
        assertEquals("com.melrario.theme",
                app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun rateControlOpensTheDialogWhoseRateCountsStampsAndOpensTheStorePage() {
        connectivity.setActiveNetworkInfo(null)
        val main = Host.launch()
        main.click(R.id.rate)
        assertEquals(app.getString(R.string.alert_rate_title), latestTitle())
        clickPositive()
        // The count goes from 0 to 1 in one rating, alongside the time stamp.
        assertEquals(1, pref.getInt(Base.KEY_RATE_COUNT, 0))
        assertTrue(pref.getLong(Base.KEY_RATE_TIME, 0) > 0)
        assertEquals("market://details?id=com.melrario.theme", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun ratePromptAfterALoadFollowsApplyAndRatingHistory() {
        val now = System.currentTimeMillis()
        val hour = 60 * 60 * 1000L
        // Seeds the three preference values, launches from cache and reports whether any dialog
        // appeared. ShadowAlertDialog.reset() makes sure a dialog left by the previous launch is
        // not counted.
        fun prompted(applied: Long, rated: Long, count: Int): Boolean {
            pref.edit().putLong(Base.KEY_APPLY_TIME, applied).putLong(Base.KEY_RATE_TIME, rated)
                    .putInt(Base.KEY_RATE_COUNT, count).commit()
            ShadowAlertDialog.reset()
            loadedFromCache()
            return ShadowAlertDialog.getLatestAlertDialog() != null
        }
        assertFalse("no apply yet", prompted(0, 0, 0))
        // Applied now and rated an hour earlier, with count 1, gives a prompt.
        assertTrue("applied since the last rating", prompted(now, now - hour, 1))
        // Applied 2 h ago and rated 1 s ago gives no prompt.
        assertFalse("rated within the hour", prompted(now - 2 * hour, now - 1000, 1))
        // Applied 3 h ago and rated 2 h ago gives a prompt at count 3, and the next case gives
        // none at count 4.
        assertTrue("rated over an hour ago", prompted(now - 3 * hour, now - 2 * hour, 3))
        assertFalse("rated more than three times", prompted(now - 3 * hour, now - 2 * hour, 4))
    }

    @Test
    fun menuSharesThisPackageAndOpensThePrivacyPage() {
        connectivity.setActiveNetworkInfo(null)
        val main = Host.launch()
        main.click(R.id.menu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Tests call the listener directly instead of tapping a shown menu item.
        val listener = shadowOf(popup).onMenuItemClickListener
        listener.onMenuItemClick(popup.menu.findItem(R.id.share))
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share goes through a chooser that wraps the send intent, whose text includes this app's
        // package name.
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getStringExtra(Intent.EXTRA_TEXT)!!.contains("com.melrario.theme"))
        listener.onMenuItemClick(popup.menu.findItem(R.id.info))
        assertEquals(Base.PRIVACY_LINK, shadowOf(main).nextStartedActivity.dataString)
    }

    companion object {
        /**
         * The path is relative to the working directory. It is the same file the catalogue server
         * serves from stubs/catalogue.
         */
        const val CATALOGUE = "stubs/catalogue/catalogue.json"
    }
}

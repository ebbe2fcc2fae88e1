/*
 * Gives MainTest and Start one shared way to serve stubs/catalogue over local HTTP with Python's
 * http.server, to launch Main under Robolectric with a fresh Picasso, and to advance the main
 * looper until a condition holds. When a test needs the catalogue to load, it calls serveCatalogue
 * before launch. The grid, names and imagesShown extensions read only the RecyclerView rows Main
 * has attached, so callers check them inside idleUntil conditions rather than once.
 */
package com.elbelix.app

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrario.theme.Main
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import java.io.IOException
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part, as Android and the device do it for the app: shared by the tests and the start. */
object Host {
    const val PORT = 8765

    /** Starts the catalogue stand-in, stubs/catalogue served over HTTP on 127.0.0.1. */
    fun serveCatalogue(): Process {
        val process = ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "$PORT",
                "--directory", "stubs/catalogue").redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The loop tries to connect up to 100 times with 50 ms pauses, about five seconds in all.
        // The first connection that succeeds shows the server is listening and returns the
        // process.
        repeat(100) {
            try {
                Socket("127.0.0.1", PORT).close()
                return process
            } catch (notYet: IOException) {
                Thread.sleep(50)
            }
        }
        // The process is killed on timeout so it does not hold the port for later tests.
        process.destroy()
        throw IllegalStateException("the catalogue stand-in did not start")
    }

    /** Starts the provider that the manifest declares, then builds and resumes Main. */
    fun launch(): Main {
        // A device starts each launch in a new process: an earlier test's Picasso goes.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // The provider is set up before Main is built, so it is in place when Main's onCreate
        // runs. setup() then takes Main through create, start and resume.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return Robolectric.buildActivity(Main::class.java).setup().get()
    }

    /** Runs the main looper, as time passes, until [done]. */
    fun idleUntil(done: () -> Boolean) {
        // Each round sleeps 10 ms of real time, which lets background network and decode threads
        // progress, then moves the looper clock on by 50 ms. So the caller waits about 10 s real
        // and 50 s simulated before failing.
        repeat(1000) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("the screen did not settle")
    }

    fun Main.grid(): List<RecyclerView.ViewHolder> {
        val list = findViewById<RecyclerView>(R.id.recyclerview)
        // Only attached children are seen, not adapter items scrolled off screen. The filter keeps
        // holders of view type 3, the rows whose name and thumb views the other helpers read.
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filter { it.itemViewType == 3 }
    }

    fun Main.names() = grid().map { it.itemView.findViewById<TextView>(R.id.name).text.toString() }

    /**
     * With an empty grid this checks only the three header screenshots.
     */
    fun Main.imagesShown() = listOf(R.id.screen_1, R.id.screen_2, R.id.screen_3)
            .map { findViewById<ImageView>(it) }.plus(grid().map { it.itemView.findViewById(R.id.thumb) })
            .all { it.drawable != null }
}

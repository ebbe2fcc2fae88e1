/*
 * Runs Main against the local catalogue server at 360×640 dp with native graphics until the grid
 * and every image have loaded. It then draws the window's decor view into an ARGB bitmap and
 * writes it as a PNG. The finally block stops the server even when idleUntil times out.
 */
package com.elbelix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.elbelix.app.Host.grid
import com.elbelix.app.Host.imagesShown
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (the README's start command): Main under Robolectric with the catalogue stand-in,
 * until the screen settles; what the window shows is saved as target/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Start {
    @Test
    fun start() {
        val server = Host.serveCatalogue()
        try {
            val main = Host.launch()
            Host.idleUntil { main.grid().isNotEmpty() && main.imagesShown() }
            // Lets Picasso's fade-in end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val window = main.window.decorView
            // The bitmap takes the laid-out decor view's size, which the 360×640 dp qualifier
            // sets.
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            // The quality value of 100 is ignored, since PNG is lossless. The target folder must
            // already exist, or opening the stream throws.
            File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.destroy()
        }
    }
}

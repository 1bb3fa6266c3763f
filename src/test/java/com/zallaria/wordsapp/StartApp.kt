/*
 * Sets up MainActivity, idles the looper, then draws the window's decor view into an ARGB_8888
 * bitmap and writes it as a PNG at quality 100, relative to the working folder.
 */
package com.zallaria.wordsapp

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: launches MainActivity as the launcher would and saves the screen to target/start-screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        idle()
        val view = activity.window.decorView
        // createBitmap needs a width and height above zero, which the decor view only has after
        // setup and idle have laid it out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

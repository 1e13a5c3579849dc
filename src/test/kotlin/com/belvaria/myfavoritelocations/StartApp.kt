/*
 * Launches MainActivity under Robolectric and prints the visible texts of its first screen to
 * standard output. It then draws the decor view into a PNG written to target/start-screen.png.
 */
package com.belvaria.myfavoritelocations

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvaria.myfavoritelocations.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the launcher activity under Robolectric as the host does, prints the texts
 * of the first screen and saves it to target/start-screen.png (see the README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Runs the work posted during startup, so the printed texts and the picture include it.
        shadowOf(Looper.getMainLooper()).idle()
        printTexts(screen)

        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A view that is not visible is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty text falls back to the hint, and a view with neither is not printed.
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotEmpty()) println("${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}

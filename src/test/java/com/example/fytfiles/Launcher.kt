package com.example.fytfiles

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (see README): serves the sample library, launches MainActivity under Robolectric,
 * prints each row as shown and saves a screenshot of the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher : AppTestBase() {

    @Test
    fun start() {
        launch()
        waitFor { server.requested.count { it.startsWith("/icons/") } == 3 }
        rows().forEach { println("${it.appName.text} | ${it.appVersion.text} | ${it.appAuthor.text} | ${it.sourceStatus.text}") }
        val window = activity.window.decorView
        val screenshot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screenshot))
        File("target/screenshot.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

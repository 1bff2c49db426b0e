package com.example.fytfiles

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.LibraryServer

/** Serves a copy of the sample library (stubs/library) and launches MainActivity as Android would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {

    @get:Rule
    val temp = TemporaryFolder()
    lateinit var library: File
    lateinit var server: LibraryServer
    lateinit var activity: MainActivity

    val list: RecyclerView get() = activity.findViewById(R.id.appRecyclerView)

    @Before
    fun startServer() {
        library = temp.newFolder()
        File("stubs/library").copyRecursively(library)
        server = LibraryServer(library).apply { start() }
    }

    @After
    fun tearDown() {
        server.stop()
        // Glide and FileProvider keep state in statics, which outlive a test's folders
        Glide.tearDown()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { rows().isNotEmpty() }
    }

    /** Runs the main looper, while OkHttp's and Glide's threads work, until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** Lets the list lay out and finish its animations. */
    fun settle() = waitFor { !list.isAnimating && !list.isLayoutRequested }

    /** Expands Radio Tool and chooses its second version. */
    fun chooseSecondVersion(): AppAdapter.AppViewHolder {
        row("Radio Tool").itemView.performClick()
        settle()
        row("Radio Tool").versionSpinner.setSelection(1)
        settle()
        return row("Radio Tool")
    }

    fun rows() = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as AppAdapter.AppViewHolder }

    fun row(name: String) = rows().first { it.appName.text == name }

    fun buttons(layout: LinearLayout) = (0 until layout.childCount).map { layout.getChildAt(it) as Button }

    fun names() = rows().map { it.appName.text.toString() }

    /** Waits for the next activity that the app starts. */
    fun waitForStart(): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }
}

/*
 * Tests what happens at startup. The update check runs before the library loads, an unreadable
 * apps.json falls back to an offline row, and a newer version is offered and then installed or
 * declined. Tests that serve a newer version build the activity directly, because launch waits for
 * rows, and no rows appear until the update dialog is answered.
 */
package com.example.fytfiles

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {

    /**
     * versionCode 2 in update.json is what makes the tests below see an offer.
     */
    private fun serveNewerVersion() = File(library, "update.json")
        .writeText("""{ "versionCode": 2, "versionName": "2.0", "url": "https://library.example/files/fytfiles.apk" }""")

    @Test
    fun showsTheLibraryAfterTheUpdateCheck() {
        launch()
        // update.json is the first request, so the library loads only after the check, and no
        // dialog appears because the served version isn't newer.
        assertEquals("/update.json", server.requested.first())
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(
            listOf(
                "Radio Tool | Version: 1.0 | von Anna Berg | Source Known",
                "Nav Helper | Version: 0.9 | von Ben Kraus | Source Unknown",
                "Head Unit Update | Version: 3.1 | von Carla Dorn | Source Known"
            ),
            rows().map { "${it.appName.text} | ${it.appVersion.text} | ${it.appAuthor.text} | ${it.sourceStatus.text}" }
        )
        // Icons are requested after the rows show, so the test waits for them separately.
        waitFor { server.requested.containsAll(listOf("/icons/radio.png", "/icons/nav.png", "/icons/update.png")) }
    }

    @Test
    fun showsTheOfflineLibraryWithoutAList() {
        // Valid JSON but not a list, which yields the single placeholder row.
        File(library, "apps.json").writeText("{}")
        launch()
        assertEquals(listOf("Library OFFLINE"), names())
        val button = row("Library OFFLINE").appAction
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Download fehlgeschlagen", ShadowToast.getTextOfLatestToast())
        // Accepting the placeholder's download only fails with a toast and gives the button back.
        assertTrue(button.isEnabled)
        server.stop()
        launch()
        // An unreachable server gives the same placeholder row.
        assertEquals(listOf("Library OFFLINE"), names())
    }

    @Test
    fun offersANewerVersion() {
        serveNewerVersion()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Version 2.0 ist verfügbar. Jetzt herunterladen und installieren?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val install = waitForStart()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertArrayEquals(
            File(library, "files/fytfiles.apk").readBytes(),
            File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fytfiles.apk").readBytes()
        )
        // On the second start the APK body breaks off, and a failed update download must still go
        // on to load the library.
        server.cut += "/files/fytfiles.apk"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new activity shows a new dialog, so the test waits until the latest dialog differs
        // from the first one.
        waitFor { ShadowDialog.getLatestDialog() != dialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rows().size == 3 }
    }

    @Test
    fun loadsTheLibraryWhenTheUpdateIsDeclined() {
        serveNewerVersion()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining hands control to onDone, which loads all three rows.
        waitFor { rows().size == 3 }
    }
}

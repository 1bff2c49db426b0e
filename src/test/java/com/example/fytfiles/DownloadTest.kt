/*
 * Tests the install buttons of the list against the served library. Each test launches the
 * activity, clicks a row's action button or a dependency or extension button, answers the dialogs,
 * and checks the started intents, the toasts, the button states and the downloaded bytes.
 * allowInstalls sets whether the shadow package manager lets the app request package installs, and
 * that decides whether the settings screen comes first.
 */
package com.example.fytfiles

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTestBase() {

    private fun allowInstalls(allowed: Boolean = true) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(allowed)

    /**
     * Clicks a button of the most recent dialog, which is the unknown-source warning in these
     * tests.
     */
    private fun answerWarning(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()

    @Test
    fun installDownloadsTheFileAndStartsTheInstaller() {
        allowInstalls()
        launch()
        val button = row("Radio Tool").appAction
        val texts = mutableListOf<String>()
        // Records each label together with the enabled state, so the test can check the whole
        // sequence of button states and not just the last one.
        button.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                texts += "$s ${button.isEnabled}"
            }
        })
        button.performClick()
        val install = waitForStart()
        // The button stays disabled while it loads and shows progress, and it comes back enabled
        // only after the download.
        assertEquals(listOf("Lädt... false", "Lädt... 100% false", "Installieren true"), texts)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's FileProvider with a read grant, not a
        // file path.
        assertEquals("com.example.fytfiles.provider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val served = File(library, "files/radio-1.0.apk").readBytes()
        assertArrayEquals(served, File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "radio-1.0.apk").readBytes())
        // The bytes read through the content URI must match both the served file and the copy in
        // the app's Downloads folder.
        assertArrayEquals(served, activity.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun unknownSourceWarnsFirst() {
        allowInstalls()
        launch()
        val button = row("Nav Helper").appAction
        button.performClick()
        // Nav Helper is the row marked Source Unknown, so its click raises a warning before
        // anything downloads.
        answerWarning(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(button.isEnabled)
        assertEquals("Installieren", button.text)
        settle()
        // settle lets any queued work run first, so the missing /files/ request shows that
        // declining starts no download.
        assertFalse(server.requested.any { it.startsWith("/files/") })
        button.performClick()
        answerWarning(DialogInterface.BUTTON_POSITIVE)
        assertEquals("nav-0.9.apk", waitForStart().data!!.lastPathSegment)
    }

    @Test
    fun installAsksForThePermissionFirst() {
        allowInstalls(false)
        launch()
        row("Radio Tool").appAction.performClick()
        var request = waitForStart()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
        assertEquals("package:com.example.fytfiles", request.dataString)
        // A cancelled permission screen ends in a toast, and no install starts.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("Berechtigung zum Installieren fehlt!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        row("Radio Tool").appAction.performClick()
        request = waitForStart()
        allowInstalls()
        // The permission is granted before RESULT_OK arrives, so the install starts from the
        // result without another click.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("radio-1.0.apk", shadowOf(activity).nextStartedActivity.data!!.lastPathSegment)
    }

    @Test
    fun dependencyAndExtensionButtonsInstallTheirFiles() {
        allowInstalls()
        launch()
        // The second version of Radio Tool has one dependency and one extension, so these two
        // buttons can be destructured.
        val (dependency, extension) = chooseSecondVersion().let { buttons(it.appDependencies) + buttons(it.appExtensions) }
        dependency.performClick()
        answerWarning(DialogInterface.BUTTON_POSITIVE)
        assertEquals("radio-core.apk", waitForStart().data!!.lastPathSegment)
        val warning = ShadowDialog.getLatestDialog()
        extension.performClick()
        assertEquals("radio-skin.apk", waitForStart().data!!.lastPathSegment)
        // The latest dialog is still the dependency's warning, so the extension click opened no
        // new dialog.
        assertEquals(warning, ShadowDialog.getLatestDialog())
    }

    @Test
    fun downloadErrorsGiveTheButtonBack() {
        launch()
        val extension = buttons(chooseSecondVersion().appExtensions).single()
        // A truncated body, a 404 and a stopped server are three separate failures, and each must
        // re-enable the button and restore its label.
        server.cut += "/files/radio-skin.apk"
        extension.performClick()
        waitFor { extension.isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download-Fehler: "))
        File(library, "files/radio-skin.apk").delete()
        extension.performClick()
        waitFor { extension.isEnabled }
        assertEquals("Download fehlgeschlagen", ShadowToast.getTextOfLatestToast())
        assertEquals("Extension: Radio Skin", extension.text)
        server.stop()
        extension.performClick()
        waitFor { extension.isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download-Fehler: "))
        assertEquals("Extension: Radio Skin", extension.text)
    }
}

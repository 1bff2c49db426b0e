/*
 * Tests the list itself: search by a chosen field, expanding rows, switching versions, opening
 * websites from icons, pull-to-refresh and scrolling. Each test launches the activity against the
 * served library, acts on views or rows, and waits with settle or waitFor until the list has laid
 * out before it reads rows.
 */
package com.example.fytfiles

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListTest : AppTestBase() {

    @Test
    fun searchMatchesTheChosenField() {
        launch()
        var chosen = "Titel"
        // Opens the filter menu from the search field's end icon, picks filter, types text and
        // returns the visible names. The check that only the previous filter is ticked shows that
        // the choice persists from one search to the next, starting with Titel.
        fun search(filter: String, text: String): List<String> {
            activity.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
            val items = (0 until menu.adapter.count).map { menu.adapter.getItem(it) as MenuItem }
            assertEquals(listOf("Titel", "Autor", "Beschreibung"), items.map { it.title.toString() })
            assertEquals(listOf(chosen), items.filter { it.isChecked }.map { it.title.toString() })
            menu.performItemClick(null, items.indexOfFirst { it.title == filter }, 0)
            chosen = filter
            activity.findViewById<TextInputEditText>(R.id.searchField).setText(text)
            settle()
            return names()
        }
        // The text is upper case and still matches, so matching ignores case.
        assertEquals(listOf("Radio Tool"), search("Titel", "RADIO"))
        assertEquals(listOf("Nav Helper"), search("Autor", "kraus"))
        assertEquals(listOf("Head Unit Update"), search("Beschreibung", "system"))
        // This text matches an author, so searching by description finds nothing and only the
        // chosen field is searched.
        assertEquals(emptyList<String>(), search("Beschreibung", "kraus"))
    }

    @Test
    fun tapExpandsAndCollapsesARow() {
        launch()
        row("Radio Tool").itemView.performClick()
        // Two rows are expanded at once, so expansion belongs to each row and not to the list.
        row("Nav Helper").itemView.performClick()
        settle()
        val visible = { holder: AppAdapter.AppViewHolder ->
            listOf(holder.appDescription, holder.versionSpinner, holder.appDependencies, holder.appExtensions)
                .map { it.visibility == View.VISIBLE }
        }
        assertEquals("Sendersuche und Favoriten für das Autoradio.", row("Radio Tool").appDescription.text)
        assertEquals(listOf(true, true, true, true), visible(row("Radio Tool")))
        // Nav Helper's version spinner stays hidden while its other expanded parts show.
        assertEquals(listOf(true, false, true, true), visible(row("Nav Helper")))
        row("Radio Tool").itemView.performClick()
        settle()
        assertEquals(listOf(false, false, false, false), visible(row("Radio Tool")))
    }

    @Test
    fun versionChoiceSwitchesTheRow() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        launch()
        val radio = chooseSecondVersion()
        assertEquals("Version: 2.0", radio.appVersion.text)
        // The version label and the dependency and extension buttons follow the chosen version,
        // and so does the file the action downloads.
        assertEquals(listOf("Dependency: Radio Core"), buttons(radio.appDependencies).map { it.text.toString() })
        assertEquals(listOf("Extension: Radio Skin"), buttons(radio.appExtensions).map { it.text.toString() })
        radio.appAction.performClick()
        waitForStart()
        assertEquals("/files/radio-2.0.apk", server.requested.last())
    }

    @Test
    fun iconOpensTheWebsite() {
        // Removing the scheme from one website shows that the icon then opens nothing.
        File(library, "apps.json").run { writeText(readText().replace("https://update.example/", "update.example")) }
        launch()
        row("Nav Helper").appIcon.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        row("Radio Tool").appIcon.performClick()
        val website = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, website.action)
        assertEquals("https://radio.example/", website.dataString)
        // From here on, Robolectric throws when no activity resolves an intent, and the app turns
        // that into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        row("Head Unit Update").appIcon.performClick()
        assertEquals("Webseite kann nicht geöffnet werden", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullingDownReloadsTheLibrary() {
        launch()
        val apps = File(library, "apps.json")
        // Puts a new app first in apps.json after launch, so only a real reload can show it.
        apps.writeText(apps.readText().replaceFirst("[", """[{ "name": "Neu", "author": "", "icon": "", "website": "", "description": "", "versions": [{ "version": "1", "type": "APK", "url": "", "dependencies": [], "extensions": [] }] },"""))
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // What SwipeRefreshLayout does at the end of a pull, whose animation runs only in a drawn window
        refresh.isRefreshing = true
        // Reaches the private listener by reflection, because the pull gesture never finishes in
        // an undrawn window.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { names().firstOrNull() == "Neu" && !refresh.isRefreshing }
    }

    @Test
    fun scrollToPositionScrollsTheList() {
        val apps = File(library, "apps.json")
        // Four copies of the three apps give twelve rows, positions 0 to 11; this needs apps.json
        // to be a single bracketed array.
        apps.writeText("[" + List(4) { apps.readText().trim().removeSurrounding("[", "]") }.joinToString(",") + "]")
        launch()
        activity.scrollToPosition(11)
        waitFor { (list.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() == 11 }
    }
}

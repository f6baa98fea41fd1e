/*
 * Checks that copying a supported link to the clipboard brings MainActivity forward with that link
 * in its URL field, while other clips or a disabled autofill preference start nothing. copy() sets
 * the clip and returns whatever activity it started.
 */
package com.code.app.view.download

import android.content.*
import android.widget.TextView
import com.code.app.view.main.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import preference.PreferenceUtils

@RunWith(RobolectricTestRunner::class)
class ClipboardWatcherTest {
    private val app = RuntimeEnvironment.getApplication()

    private val clipboard = app.getSystemService(ClipboardManager::class.java)

    private fun copy(text: String): Intent? {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun copiedSupportedLinkOpensTheAppAndFillsItsUrlField() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildService(AutoDownloadService::class.java).create()
        // The link is cut out of the text around it.
        val started = copy("look https://clips.example.com/v/42")!!
        assertTrue(started.component!!.className.endsWith("MainActivity"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.flags)
        // Delivers the start intent to the running activity as a new intent, then reads back the
        // field.
        fun field() = main.pause().newIntent(started).resume().get().findViewById<TextView>(R.id.etUrl).text.toString()
        assertEquals("https://clips.example.com/v/42", field())
        // Another host, text with no link, a cleared clip and the autofill preference set to false
        // each start nothing and keep the earlier URL.
        assertNull(copy("https://x.example.com/v"))
        assertNull(copy("no link"))
        assertEquals("https://clips.example.com/v/42", field())
        clipboard.clearPrimaryClip()
        assertNull(shadowOf(app).nextStartedActivity)
        PreferenceUtils.get(app).edit().putBoolean(app.getString(R.string.key_autofill_downloads), false).commit()
        assertNull(copy("https://clips.example.com/v/2"))
        assertEquals("https://clips.example.com/v/42", field())
    }
}

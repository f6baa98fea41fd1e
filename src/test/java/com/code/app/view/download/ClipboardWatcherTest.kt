package com.code.app.view.download

import android.content.*
import app.config.AppConfigHolder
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
    fun copiedSupportedLinkOpensTheApp() {
        AppConfigHolder(app).load(null)
        Robolectric.buildService(AutoDownloadService::class.java).create()
        val started = copy("see https://clips.example.com/v/1")!!
        assertTrue(started.component!!.className.endsWith("MainActivity"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.flags)
        assertNull(copy("https://x.example.com/v"))
        clipboard.clearPrimaryClip()
        assertNull(shadowOf(app).nextStartedActivity)
        PreferenceUtils.get(app).edit().putBoolean(app.getString(R.string.key_autofill_downloads), false).commit()
        assertNull(copy("https://clips.example.com/v/2"))
    }
}

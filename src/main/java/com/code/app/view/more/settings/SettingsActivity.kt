/*
 * Shows a single switch as the whole settings screen, bound to one boolean in the app's default
 * preferences.
 */
package com.code.app.view.more.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.code.app.R
import preference.PreferenceUtils

/** The settings: whether a copied link of a supported site opens the app. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.action_settings)
        val prefs = PreferenceUtils.get(this)
        val key = getString(R.string.key_autofill_downloads)
        setContentView(SwitchCompat(this).apply {
            setText(R.string.settings_autofill)
            // A value that was never saved reads as on, so the switch starts enabled.
            isChecked = prefs.getBoolean(key, true)
            // Each toggle is saved at once with apply(), so leaving the screen needs no save step.
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(key, on).apply() }
        })
    }
}

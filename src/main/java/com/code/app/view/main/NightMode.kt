/*
 * Connects a boolean preference with AppCompat's process-wide default night mode: applySaved
 * writes the mode, and isOn reads it back or falls back to the system's setting.
 */
package com.code.app.view.main

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.code.app.R
import preference.PreferenceUtils

/** The night mode the More tab saves, applied through AppCompatDelegate. */
object NightMode {
    /** Applies the night mode saved under key_night_mode; without one the mode stays as it is. */
    fun applySaved(context: Context) {
        val prefs = PreferenceUtils.get(context)
        val key = context.getString(R.string.key_night_mode)
        // Without this check a missing key would read as false and force day mode; skipping it
        // keeps the current default.
        if (prefs.contains(key)) {
            AppCompatDelegate.setDefaultNightMode(
                if (prefs.getBoolean(key, false)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
        }
    }

    /** Whether night mode is on: the chosen mode, or the system's when none is chosen. */
    fun isOn(activity: Activity): Boolean = when (AppCompatDelegate.getDefaultNightMode()) {
        AppCompatDelegate.MODE_NIGHT_YES -> true
        AppCompatDelegate.MODE_NIGHT_NO -> false
        else -> activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}

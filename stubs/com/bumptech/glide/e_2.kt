// Stands in for the app's obfuscated night-mode helper: applies the saved mode through AppCompatDelegate.
package com.bumptech.glide

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.code.app.R
import preference.PreferenceUtils

object e_2 {
    /** Applies the night mode saved under key_night_mode; without one the mode stays as it is. */
    fun p(context: Context) {
        val prefs = PreferenceUtils.get(context)
        val key = context.getString(R.string.key_night_mode)
        if (prefs.contains(key)) {
            AppCompatDelegate.setDefaultNightMode(
                if (prefs.getBoolean(key, false)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
        }
    }
}

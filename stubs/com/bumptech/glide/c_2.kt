// Stands in for the app's obfuscated night-mode helper: the mode AppCompatDelegate applies.
package com.bumptech.glide

import android.app.Activity
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

object c_2 {
    /** Applies the saved night mode, so that [s] reports it. */
    fun p(activity: Activity) = e_2.p(activity)

    /** Whether night mode is on: the chosen mode, or the system's when none is chosen. */
    fun s(activity: Activity): Boolean = when (AppCompatDelegate.getDefaultNightMode()) {
        AppCompatDelegate.MODE_NIGHT_YES -> true
        AppCompatDelegate.MODE_NIGHT_NO -> false
        else -> activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}

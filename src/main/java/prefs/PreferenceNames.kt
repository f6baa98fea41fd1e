/*
 * Names the preferences file as the package name plus "_preferences", the name Android uses for
 * default preferences.
 */
package prefs

import android.content.Context

/** Names the app's default preferences file. */
object PreferenceNames {
    @JvmStatic
    fun getPreferencesName(context: Context): String = context.packageName + "_preferences"
}

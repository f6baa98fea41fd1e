/*
 * Opens the app's default SharedPreferences file in private mode, under the name PreferenceNames
 * gives, for every caller that reads settings.
 */
package preference

import android.content.Context
import android.content.SharedPreferences
import prefs.PreferenceNames

/** The app's default preferences. */
object PreferenceUtils {
    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(PreferenceNames.getPreferencesName(context), Context.MODE_PRIVATE)
}

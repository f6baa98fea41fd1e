/*
 * Handles the sign-in page's toolbar menu. It flips the fragment's sign-in fix flag and keeps the
 * saved preference and the menu item in step with it.
 */
package menu

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.code.app.R
import com.code.app.view.download.WebSignInFragment
import preference.PreferenceUtils

/** The sign-in page's menu: toggles the sign-in fix, saves it and shows it in the item's title. */
class MenuItemClickListener(val fragment: WebSignInFragment) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Any other item is left unhandled and reports false.
        if (item.itemId != R.id.action_fix_sign_in) return false
        val enabled = !fragment.signInFixEnabled
        fragment.signInFixEnabled = enabled
        // The new value is stored under the fragment's signInFixKey with apply(), so it persists
        // across visits to the page.
        PreferenceUtils.get(fragment.requireContext()).edit().putBoolean(fragment.signInFixKey, enabled).apply()
        item.isChecked = enabled
        item.title = fragment.getString(if (enabled) R.string.fix_sign_in_enabled else R.string.fix_sign_in_disabled)
        return true
    }
}

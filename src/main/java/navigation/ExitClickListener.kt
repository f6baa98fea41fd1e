package navigation

import android.view.View
import androidx.fragment.app.Fragment

/** The sign-in page's close icon: leaves the page. */
class ExitClickListener(val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.parentFragmentManager.popBackStack()
    }
}

/*
 * Wraps AlertDialog.Builder. The buttons go to the builder as soon as they are set, while the
 * message and custom view wait in fields until show applies them. So the message and view can be
 * set or changed in any order before show.
 */
package alert

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/** Collects a message, a custom view and two buttons, then builds and shows the AlertDialog. */
class AlertBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    var message: String? = null
    var customView: View? = null

    fun setPositiveButton(res: Int, listener: DialogInterface.OnClickListener) {
        builder.setPositiveButton(res, listener)
    }

    fun setNegativeButton(res: Int, listener: DialogInterface.OnClickListener) {
        builder.setNegativeButton(res, listener)
    }

    /**
     * The builder is reused, so calling show again makes another dialog with the same buttons and
     * whatever message and view are set at that moment.
     */
    fun show(): AlertDialog = builder.setMessage(message).setView(customView).show()
}

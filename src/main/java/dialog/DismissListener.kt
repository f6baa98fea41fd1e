/*
 * Handles the sign-in prompt's negative button, dismissing the dialog and doing nothing when the
 * dialog is null.
 */
package dialog

import android.content.DialogInterface
import com.code.app.view.download.SignInPromptHost

/** The sign-in prompt's negative button: closes the dialog. */
class DismissListener(val host: SignInPromptHost) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}

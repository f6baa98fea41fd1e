/*
 * Callback for a consent form that could not be loaded, given why.
 */
package consent

import consentforms.FormLoadError

/** Told when a consent form failed to load. */
interface FormLoadFailureListener {
    fun onFormLoadFailure(error: FormLoadError)
}

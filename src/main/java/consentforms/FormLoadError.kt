package consentforms

/** Why a consent form failed to load. */
class FormLoadError(val reason: String)

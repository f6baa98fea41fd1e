package app.restrict

/** The page's media is shown only to a signed-in user. */
class LoginRequiredException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** The page's media is age restricted. */
class AgeRestrictedException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

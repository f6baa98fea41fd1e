package app.fetch

/** The page's media can't be reached without access the app doesn't have. */
class NoAccessException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** The page's media is private. */
class PrivateContentException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

package errors

import java.io.IOException

/** The server refused the file (HTTP 403). */
class ForbiddenException(cause: Throwable) : IOException(cause.message, cause)

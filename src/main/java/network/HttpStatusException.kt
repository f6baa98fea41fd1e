package network

import java.io.IOException

/** The server answered with an HTTP error status (400 or above). */
class HttpStatusException(val statusCode: Int, cause: Throwable?) :
    IOException("HTTP $statusCode", cause)

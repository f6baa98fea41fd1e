package exceptions

import java.io.IOException

/** An HLS playlist could not be read, after its retries. */
class HlsFetchException(cause: Throwable) : IOException("HLS playlist could not be fetched", cause)

/*
 * Builds a DataStream that wraps the given repository action.
 */
package streams

import repository.RepositoryAction
import stream.DataStream

/** Makes data streams. */
object StreamFactory {
    @JvmStatic
    fun create(action: RepositoryAction) = DataStream(action)
}

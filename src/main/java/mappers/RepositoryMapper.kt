/*
 * Maps a repository object to the DataStream that reads it.
 */
package mappers

import stream.DataStream

/** Gives the data stream of a repository. */
interface RepositoryMapper {
    fun streamFor(repository: Any?): DataStream
}

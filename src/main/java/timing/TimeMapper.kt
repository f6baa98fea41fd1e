/*
 * Converts one long time value into another.
 */
package timing

/** Maps a time to another. */
interface TimeMapper {
    fun map(value: Long): Long
}

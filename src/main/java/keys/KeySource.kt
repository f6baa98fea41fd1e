/*
 * Supplies a string key on demand to whoever holds it.
 */
package keys

/** Gives a key. */
interface KeySource {
    fun key(): String
}

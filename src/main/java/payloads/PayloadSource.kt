/*
 * Supplies a string payload on demand to whoever holds it.
 */
package payloads

/** Gives a payload. */
interface PayloadSource {
    fun payload(): String
}

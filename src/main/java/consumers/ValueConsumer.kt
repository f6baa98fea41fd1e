/*
 * Single-method callback that accepts any value, null included.
 */
package consumers

/** Takes a value. */
interface ValueConsumer {
    fun accept(obj: Any?)
}

/*
 * Reports whether a feature is switched on.
 */
package toggles

/** Tells whether something is on. */
interface Toggle {
    fun isEnabled(): Boolean
}

/*
 * An immutable value: as a data class, two downloads with equal fields compare equal, and id()
 * returns the id property.
 */
package app.download

import java.io.Serializable

/** One download the engine keeps: where it comes from and the file it is saved to. */
data class Download(
    val id: Int,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val file: String,
    val tag: String? = null,
    val identifier: Long = 0L,
    val extras: Serializable? = null
) {
    fun id() = id
}

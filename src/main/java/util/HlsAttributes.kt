package util

/** Reads the attributes of an HLS tag line, e.g. `#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO="aud"`. */
object HlsAttributes {
    /** The value of attribute [name] without its quotes, "" when absent. */
    @JvmStatic
    fun attribute(line: String, name: String) = attributeValue(line, name).removeSurrounding("\"")

    /** The value of attribute [name] as written, "" when absent. */
    @JvmStatic
    fun attributeValue(line: String, name: String) =
        Regex("[:,]$name=(\"[^\"]*\"|[^,]*)").find(line)?.groupValues?.get(1) ?: ""
}

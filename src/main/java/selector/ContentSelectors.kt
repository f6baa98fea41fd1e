/*
 * Matches URLs against configured sites. select picks a site selector by host regex, and the
 * provider extensions test a URL's host against one entry of a comma-separated host list.
 */
package selector

import android.content.Context
import android.net.Uri
import com.code.domain.app.model.AppConfig
import com.code.domain.app.model.ContentSelector

/** Finds the site selector of a URL. */
object ContentSelectors {
    /** The first selector whose hostPattern matches the URL's host, else null. */
    @JvmStatic
    fun select(context: Context, config: AppConfig, url: String): ContentSelector? {
        val host = Uri.parse(url).host ?: return null
        // Config order decides when several selectors match. Each pattern is compiled on every
        // call and may match anywhere in the host, and an invalid pattern throws.
        return config.selectors.firstOrNull { Regex(it.hostPattern).containsMatchIn(host) }
    }
}

/** Whether this URL's host is the provider at [index] of the comma-separated host list [social], or below it. */
private fun String.matchesProvider(social: String, index: Int): Boolean {
    val provider = social.split(',').getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    val host = Uri.parse(this).host ?: return false
    // For example, with social "a.com, b.com", index 1 matches b.com and m.b.com but not xb.com. A
    // missing or blank entry, or a URL without a host, gives false.
    return host == provider || host.endsWith(".$provider")
}

fun String.matchesFirstProvider(social: String) = matchesProvider(social, 0)
fun String.matchesSecondProvider(social: String) = matchesProvider(social, 1)
fun String.matchesThirdProvider(social: String) = matchesProvider(social, 2)
fun String.matchesFourthProvider(social: String) = matchesProvider(social, 3)
fun String.matchesFifthProvider(social: String) = matchesProvider(social, 4)
fun String.matchesSixthProvider(social: String) = matchesProvider(social, 5)

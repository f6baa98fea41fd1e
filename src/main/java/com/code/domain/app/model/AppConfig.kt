/*
 * Parses the JSON config text into an AppConfig. fromJson walks the "selectors" array and passes
 * each object to ContentSelector.fromJson, which builds the optional RequireLoginInfo from a
 * nested "rlgnInfo" object.
 */
package com.code.domain.app.model

import org.json.JSONArray
import org.json.JSONObject

/** The app config shipped in assets/app_config.json: links of the More tab and the site selectors. */
data class AppConfig(
    val updateUrl: String? = null,
    val site: String? = null,
    val facebookUrl: String? = null,
    val twitterUrl: String? = null,
    val developerSite: String? = null,
    val selectors: List<ContentSelector> = emptyList(),
) {
    companion object {
        @JvmStatic
        fun fromJson(text: String): AppConfig {
            // Malformed text throws JSONException out of fromJson, because nothing here catches
            // it.
            val json = JSONObject(text)
            // Absent updateUrl, site, facebookUrl and twitterUrl read as empty strings, not null;
            // only developerSite turns empty into null. A missing "selectors" array gives an empty
            // list, but an element that is not an object throws.
            return AppConfig(
                json.optString("updateUrl"),
                json.optString("site"),
                json.optString("facebookUrl"),
                json.optString("twitterUrl"),
                json.optString("developerSite").ifEmpty { null },
                (json.optJSONArray("selectors") ?: JSONArray()).let { list ->
                    (0 until list.length()).map { ContentSelector.fromJson(list.getJSONObject(it)) }
                },
            )
        }
    }
}

/** One site: which URLs it serves (hostPattern, a regex over the host), and how to sign in to it. */
data class ContentSelector(
    val hostPattern: String,
    val repostAppName: String? = null,
    val uamob: String? = null,
    val rlgnInfo: RequireLoginInfo? = null,
) {
    companion object {
        /**
         * hostPattern is required, since getString throws when it is absent. Empty repostAppName
         * or uamob become null, and a missing rlgnInfo gives null. Inside rlgnInfo, missing
         * strings read as empty and a missing rqLgnCDs becomes an empty list.
         */
        fun fromJson(json: JSONObject) = ContentSelector(
            json.getString("hostPattern"),
            json.optString("repostAppName").ifEmpty { null },
            json.optString("uamob").ifEmpty { null },
            json.optJSONObject("rlgnInfo")?.let { info ->
                RequireLoginInfo(
                    info.optString("rqLgnUrl"),
                    info.optString("rqLgnRdUrl"),
                    (info.optJSONArray("rqLgnCDs") ?: JSONArray()).let { cds -> (0 until cds.length()).map { cds.getString(it) } },
                    info.optString("rqLgnCSgdIPat"),
                )
            },
        )
    }
}

/**
 * Sign-in data of a site: the login page, the URL reached once signed in, the cookie domains and
 * the pattern that tells a signed-in URL or cookie domain.
 */
data class RequireLoginInfo(
    val rqLgnUrl: String = "",
    val rqLgnRdUrl: String = "",
    val rqLgnCDs: List<String> = emptyList(),
    val rqLgnCSgdIPat: String = "",
)

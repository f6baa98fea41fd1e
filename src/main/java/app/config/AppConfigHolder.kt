/*
 * Loads the app config from the bundled asset and keeps it in a static companion field that starts
 * out as an empty AppConfig. load hands the fetcher a MultiStepLambda built from this holder and
 * the caller's callback. Fetcher reads and parses the asset on the calling thread and answers
 * exactly once, with either (config, null) or (null, error).
 */
package app.config

import android.content.Context
import app.coroutines.MultiStepLambda
import com.code.domain.app.model.AppConfig
import io.reactivex.rxjava3.internal.operators.observable.h_2

/** Holds the app's current config, loaded from assets/app_config.json. */
class AppConfigHolder(context: Context) {

    /**
     * Holds the application context, so the fetcher keeps no Activity alive for as long as the
     * holder lives.
     */
    val fetcher = Fetcher(context.applicationContext)

    /**
     * Loads the config: once found it is stored, callback gets it and a refresh follows; without
     * one the fetch is tried once more (MultiStepLambda's config branch).
     */
    fun load(callback: ((Any?, Any?) -> Any?)?) {
        fetcher.fetch(h_2(21), MultiStepLambda(this, callback, "assets"))
    }

    /** Reads the shipped config. */
    class Fetcher(private val context: Context) {
        /** Calls callback(config, null), or (null, error) when the asset can't be read or parsed. */
        fun fetch(source: h_2, callback: (Any?, Any?) -> Any?) {
            // use closes the asset reader once its text is read, even when reading throws, and
            // parsing happens after that.
            val config = try {
                AppConfig.fromJson(context.assets.open(ASSET).bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                // On a failure the callback gets the error and the method returns at once, so the
                // success call below never runs as well.
                callback(null, e)
                return
            }
            callback(config, null)
        }
    }

    companion object {
        const val ASSET = "app_config.json"

        /** The current config; empty until one is loaded. */
        @JvmStatic
        var config: AppConfig = AppConfig()
    }
}

/*
 * Stores a non-null config in AppConfigHolder's static field before forwarding, so the callback
 * already sees it as current. The error is passed on unchanged, and the class keeps the kind it
 * was given.
 */
package app.lambda

import app.config.AppConfigHolder
import com.code.domain.app.model.AppConfig

/**
 * The answer of AppConfigHolder's retry (kind 2, the only kind made): a config found now is stored,
 * then callback gets the config or the error. It does not retry again.
 */
class CallbackLambda(private val holder: AppConfigHolder, private val callback: ((Any?, Any?) -> Any?)?, private val kind: Int) :
        (Any?, Any?) -> Any? {

    override fun invoke(config: Any?, error: Any?): Any? {
        if (config != null) AppConfigHolder.config = config as AppConfig
        callback?.invoke(config, error)
        return Unit
    }
}

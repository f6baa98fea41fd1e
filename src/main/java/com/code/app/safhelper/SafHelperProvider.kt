/*
 * One shared, unsynchronized list held by a singleton object and reached from Java as a static
 * field.
 */
package com.code.app.safhelper

/** Listeners waiting for the storage helper's start; DelegatingStorageAccess.initialize refuses while any is registered. */
object SafHelperProvider {
    @JvmField
    val initListeners: MutableCollection<Any> = mutableListOf()
}

// Stand-in for Capacitor's com.getcapacitor.Plugin (not served as a library here): the base of a native
// plugin, created and handed calls by BridgeActivity.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.getcapacitor.annotation.CapacitorPlugin

open class Plugin {
    lateinit var context: Context
    var activity: Activity? = null
    internal var bridge: BridgeActivity? = null

    val pluginName: String get() = javaClass.getAnnotation(CapacitorPlugin::class.java)!!.name

    open fun load() {}

    open fun handleOnDestroy() {}

    /**
     * Events go to the bridge's Kotlin listeners here, while Capacitor delivers them to the web
     * app's listeners.
     */
    protected open fun notifyListeners(eventName: String, data: JSObject) {
        bridge?.listeners?.forEach { it(pluginName, eventName, data) }
    }

    /** Starts the activity; its result goes to this plugin's @ActivityCallback method named [callbackName]. */
    protected fun startActivityForResult(call: PluginCall, intent: Intent, callbackName: String) {
        bridge!!.startForResult(this, call, intent, callbackName)
    }
}

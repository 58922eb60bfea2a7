// Stand-in for Capacitor's com.getcapacitor.BridgeActivity (not served as a library here): a plain Activity
// that creates the registered plugins, hands them the web app's calls on a plugin thread, routes activity
// results to their @ActivityCallback methods and lets listeners hear their events. It hosts no web view.
package com.getcapacitor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import androidx.activity.result.ActivityResult
import com.getcapacitor.annotation.ActivityCallback
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

open class BridgeActivity : Activity() {
    private val classes = mutableListOf<Class<out Plugin>>()
    private val plugins = LinkedHashMap<String, Plugin>()
    private val pending = ConcurrentHashMap<Int, Triple<Plugin, PluginCall, String>>()
    private val nextRequest = AtomicInteger(1)
    private val thread = HandlerThread("CapacitorPlugins").apply { start() }
    private val handler = Handler(thread.looper)

    /** Hear every plugin event: (plugin name, event name, data). */
    val listeners = CopyOnWriteArrayList<(String, String, JSObject) -> Unit>()

    fun registerPlugin(plugin: Class<out Plugin>) {
        classes += plugin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (cls in classes) {
            val plugin = cls.getDeclaredConstructor().newInstance()
            plugin.context = this
            plugin.activity = this
            plugin.bridge = this
            plugins[plugin.pluginName] = plugin
            plugin.load()
        }
    }

    /** Hands the web app's call to the plugin's @PluginMethod on the plugin thread; [answer] hears its reply. */
    fun call(
        pluginName: String,
        methodName: String,
        data: JSObject,
        answer: (call: PluginCall, resolved: JSObject?, rejected: JSObject?) -> Unit,
    ): PluginCall {
        // Capacitor's BridgeActivity has no such method: calls come from the web view there, while
        // here the caller passes them in and hears the reply through answer.
        val call = PluginCall(methodName, data, answer)
        val plugin = plugins[pluginName]
        val method = plugin?.javaClass?.methods?.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        }
        if (plugin == null || method == null) {
            call.reject("\"$pluginName.$methodName()\" is not implemented on android", "UNIMPLEMENTED")
            return call
        }
        handler.post {
            try {
                method.invoke(plugin, call)
            } catch (e: InvocationTargetException) {
                call.reject(e.targetException.toString())
            }
        }
        return call
    }

    internal fun startForResult(plugin: Plugin, call: PluginCall, intent: Intent, callbackName: String) {
        val request = nextRequest.getAndIncrement()
        pending[request] = Triple(plugin, call, callbackName)
        try {
            // Capacitor routes @ActivityCallback results through an activity result launcher that
            // each plugin registers, not through request codes and onActivityResult.
            startActivityForResult(intent, request)
        } catch (e: RuntimeException) {
            pending.remove(request)
            throw e
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val (plugin, call, name) = pending.remove(requestCode) ?: return
        val callback = plugin.javaClass.declaredMethods.first {
            it.name == name && it.isAnnotationPresent(ActivityCallback::class.java)
        }
        callback.isAccessible = true
        callback.invoke(plugin, call, ActivityResult(resultCode, data))
    }

    override fun onDestroy() {
        plugins.values.forEach { it.handleOnDestroy() }
        thread.quitSafely()
        super.onDestroy()
    }
}

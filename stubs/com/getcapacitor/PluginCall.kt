// Stand-in for Capacitor's com.getcapacitor.PluginCall (not served as a library here): one call from the
// web app, its options and the way its answer goes back.
package com.getcapacitor

import org.json.JSONArray

class PluginCall(
    val methodName: String,
    val data: JSObject,
    private val answer: (call: PluginCall, resolved: JSObject?, rejected: JSObject?) -> Unit,
) {
    fun getString(name: String): String? = data.opt(name) as? String
    fun getInt(name: String): Int? = data.opt(name) as? Int
    fun getDouble(name: String): Double? = (data.opt(name) as? Number)?.toDouble()
    fun getBoolean(name: String): Boolean? = data.opt(name) as? Boolean
    fun getArray(name: String): JSArray? = (data.opt(name) as? JSONArray)?.let { JSArray(it.toString()) }

    fun resolve() = resolve(JSObject())
    fun resolve(data: JSObject) = answer(this, data, null)
    fun reject(message: String) = reject(message, null)
    fun reject(message: String, code: String?) =
        answer(this, null, JSObject().put("message", message).apply { code?.let { put("code", it) } })
}

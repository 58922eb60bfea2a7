// Stand-in for Capacitor's com.getcapacitor.JSObject (not served as a library here):
// org.json's JSONObject whose put returns JSObject, so that calls chain.
package com.getcapacitor

import org.json.JSONObject

/**
 * getString throws on a missing key here, while Capacitor's JSObject returns null.
 */
class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

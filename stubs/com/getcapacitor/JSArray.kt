// Stand-in for Capacitor's com.getcapacitor.JSArray (not served as a library here): org.json's JSONArray.
package com.getcapacitor

import org.json.JSONArray

class JSArray : JSONArray {
    constructor() : super()
    constructor(json: String) : super(json)
}

package live.tronix.tv.notify

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** The web app's alert settings; saving them with alerts on starts the poll chain. */
@CapacitorPlugin(name = "TronixAlerts")
class TronixAlertsPlugin : Plugin() {

    /** Saves the options given ({enabled, supabaseUrl, supabaseKey, storeFilter}); the others stay. */
    @PluginMethod
    fun configure(call: PluginCall) {
        val store = AlertStore(context)
        call.getBoolean("enabled")?.let { store.enabled = it }
        if (call.data.has("supabaseUrl")) store.supabaseUrl = call.getString("supabaseUrl")
        if (call.data.has("supabaseKey")) store.supabaseKey = call.getString("supabaseKey")
        if (call.data.has("storeFilter")) store.storeFilter = call.getString("storeFilter")
        if (store.enabled) AlertPollScheduler.start(context)
        call.resolve()
    }
}

/*
 * Android entry activity: it registers the native plugin classes with the Capacitor bridge, lets
 * the bridge start, then schedules an alert poll.
 */
package live.tronix.tv

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import live.tronix.tv.billing.PlayBillingPlugin
import live.tronix.tv.lists.TronixListsPlugin
import live.tronix.tv.notify.AlertPollScheduler
import live.tronix.tv.notify.TronixAlertsPlugin
import live.tronix.tv.player.ExternalPlayerPlugin
import live.tronix.tv.player.TronixPlayerPlugin

/** The app's start: registers every native plugin with the bridge before it loads them. */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(ExternalPlayerPlugin::class.java)
        registerPlugin(PlayBillingPlugin::class.java)
        registerPlugin(TronixAlertsPlugin::class.java)
        registerPlugin(TronixListsPlugin::class.java)
        registerPlugin(TronixPlayerPlugin::class.java)
        super.onCreate(savedInstanceState)
        // Runs on every creation; start replaces a waiting first leg rather than adding another.
        AlertPollScheduler.start(this)
    }
}

package live.tronix.tv

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import live.tronix.tv.player.ExternalPlayerPlugin
import live.tronix.tv.player.TronixPlayerPlugin

/** The app's start: registers every native plugin with the bridge before it loads them. */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(ExternalPlayerPlugin::class.java)
        registerPlugin(TronixPlayerPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}

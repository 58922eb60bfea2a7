/*
 * Tells television devices apart by UI mode or by the leanback system feature.
 */
package live.tronix.tv.compat

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** What kind of box the app runs on. */
object BoxInfo {

    /** True in the television UI mode, or where the leanback feature is declared. */
    fun isTelevision(context: Context): Boolean {
        // A missing UiModeManager gives null, so the answer then rests on the feature check alone.
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
}

package live.tronix.tv.notify

import android.content.Context

/**
 * The alert settings the web app gives (see [TronixAlertsPlugin]) and the ids the poll worker has
 * shown or the user dismissed, kept in SharedPreferences.
 */
class AlertStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True until the user turns alerts off. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    var supabaseUrl: String?
        get() = prefs.getString(KEY_URL, null)
        set(value) = prefs.edit().putString(KEY_URL, value).apply()

    var supabaseKey: String?
        get() = prefs.getString(KEY_KEY, null)
        set(value) = prefs.edit().putString(KEY_KEY, value).apply()

    /** A pattern; on the store flavor, alerts it finds in are not shown. */
    var storeFilter: String?
        get() = prefs.getString(KEY_FILTER, null)
        set(value) = prefs.edit().putString(KEY_FILTER, value).apply()

    var shown: Set<String>
        get() = prefs.getStringSet(KEY_SHOWN, null)?.toSet().orEmpty()
        set(value) = prefs.edit().putStringSet(KEY_SHOWN, value).apply()

    var dismissed: Set<String>
        get() = prefs.getStringSet(KEY_DISMISSED, null)?.toSet().orEmpty()
        set(value) = prefs.edit().putStringSet(KEY_DISMISSED, value).apply()

    private companion object {
        const val PREFS = "tronix_alerts"
        const val KEY_ENABLED = "enabled"
        const val KEY_URL = "supabaseUrl"
        const val KEY_KEY = "supabaseKey"
        const val KEY_FILTER = "storeFilter"
        const val KEY_SHOWN = "shown"
        const val KEY_DISMISSED = "dismissed"
    }
}

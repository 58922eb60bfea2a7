/*
 * Probes the package manager for the Amazon store, then the Play Store, and reports the first one
 * found. It builds an ordered list of links that opens an app's page: the found store's own link
 * comes first, then that store's web page. With no store found, the list holds both web pages,
 * Amazon's first.
 */
package live.tronix.tv.store

import android.content.Context
import android.content.pm.PackageManager

/** The app store on this box and the links that open an app's page in it. */
object StoreLinks {
    private const val AMAZON_STORE = "com.amazon.venezia"
    private const val PLAY_STORE = "com.android.vending"

    /** "amazon" or "play" for the store installed here (Amazon's first), else null. */
    fun storeHere(context: Context): String? = when {
        installed(context, AMAZON_STORE) -> "amazon"
        installed(context, PLAY_STORE) -> "play"
        else -> null
    }

    /** Links to an app's page, to try in order: the store's own link, then its web page. */
    fun appPage(context: Context, pkg: String): List<String> {
        val amazonWeb = "https://www.amazon.com/gp/mas/dl/android?p=$pkg"
        val playWeb = "https://play.google.com/store/apps/details?id=$pkg"
        return when (storeHere(context)) {
            "amazon" -> listOf("amzn://apps/android?p=$pkg", amazonWeb)
            "play" -> listOf("market://details?id=$pkg", playWeb)
            else -> listOf(amazonWeb, playWeb)
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and only
     * that exception is turned into false.
     */
    private fun installed(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}

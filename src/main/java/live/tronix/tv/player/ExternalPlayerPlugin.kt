package live.tronix.tv.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.UnsupportedEncodingException

import live.tronix.tv.compat.BoxInfo
import live.tronix.tv.store.StoreLinks

/**
 * Lets the user watch a stream in another installed video player, handing over the stream address
 * and reading the play position back when that player closes. Also opens store pages, trailers and
 * help links.
 */
@CapacitorPlugin(name = "ExternalPlayer")
class ExternalPlayerPlugin : Plugin() {

    /**
     * Always resolves. A failed scan gives an empty players list, never a rejection.
     */
    @PluginMethod
    fun listPlayers(call: PluginCall) {
        // Set before the try, so the store entry is present even when the player scan fails.
        val ret = JSObject().put("store", StoreLinks.storeHere(context))
        try {
            val pm = context.packageManager
            val selfPkg = context.packageName
            // Probe http and https separately and keep the first resolved row for each app.
            val results = LinkedHashMap<String, ResolveInfo>()
            // Both schemes are probed so that an app registered for only one of them still
            // appears. The LinkedHashMap keeps first-seen order, which puts http matches ahead of
            // https-only ones.
            for (scheme in arrayOf("http", "https")) {
                val probe = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("$scheme://player.invalid/live.ts"), "video/*")
                // The ResolveInfoFlags overload exists from API 33. Older levels take the int
                // flags. MATCH_DEFAULT_ONLY keeps only activities that an implicit startActivity
                // could reach.
                val matches = if (Build.VERSION.SDK_INT >= 33) {
                    pm.queryIntentActivities(
                        probe,
                        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)
                }
                for (ri in matches) {
                    // Rows without activityInfo are skipped.
                    val pkg = ri.activityInfo?.packageName ?: continue
                    if (pkg == selfPkg || pkg in NOT_PLAYERS) continue
                    // Packages under these prefixes are not user-facing video players.
                    if (NOT_PLAYER_PREFIXES.any { pkg.startsWith(it) }) continue
                    // A package with several matching activities is listed once, under its first
                    // row.
                    results.putIfAbsent(pkg, ri)
                }
            }

            val arr = JSArray()
            for ((pkg, ri) in results) {
                // If the label cannot be loaded, or is blank, the package name is shown instead.
                val label = try {
                    ri.activityInfo?.applicationInfo?.loadLabel(pm)?.toString()
                } catch (_: Exception) { null }
                val entry = JSObject()
                    .put("packageName", pkg)
                    .put("label", label?.takeUnless { it.isBlank() } ?: pkg)
                // The icon key is left out when no icon could be drawn.
                iconOf(ri)?.let { entry.put("icon", it) }
                arr.put(entry)
            }
            ret.put("players", arr)
        } catch (e: Exception) {
            // Report no players rather than a wrong guess.
            Log.w(TAG, "listPlayers failed: ${e.javaClass.simpleName}")
            ret.put("players", JSArray())
        }
        call.resolve(ret)
    }

    /** Hand the stream to the player and come back when it closes, carrying where it was left off. */
    @PluginMethod
    fun play(call: PluginCall) {
        val pkg = call.getString("packageName")
        val url = call.getString("url")
        // The package name must have at least two dot-separated segments, and the first must start
        // with a letter. For example, "org.videolan.vlc" passes and "vlc" fails.
        if (pkg.isNullOrBlank() || !PACKAGE.matches(pkg) || url.isNullOrBlank()) {
            call.reject("A player and a stream are needed", "BAD_REQUEST")
            return
        }
        val uri = Uri.parse(url).normalizeScheme()
        if (uri.scheme != "http" && uri.scheme != "https") {
            call.reject("Not a stream address", "BAD_REQUEST")
            return
        }
        val title = call.getString("title")
        // positionMs arrives as a double. It is truncated, negatives clamp to 0, and a missing
        // value means 0. For example, 1234.9 becomes 1234 and -5 becomes 0.
        val startMs = call.getDouble("positionMs")?.toLong()?.coerceAtLeast(0L) ?: 0L

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            // Targets only that package. If it has no matching activity, the start throws
            // ActivityNotFoundException, which becomes NOT_INSTALLED.
            setPackage(pkg)
            // Matched by prefix, so packages starting with the VLC name get the same extras.
            if (pkg.startsWith(VLC)) {
                // VLC gets a percent-encoded title, a from_start flag and a long position.
                if (!title.isNullOrBlank()) putExtra("title", Uri.encode(title))
                // from_start is true exactly when there is no resume position.
                putExtra("from_start", startMs <= 0L)
                if (startMs > 0L) putExtra("position", startMs)
            } else {
                // Other players get a plain title, an int position in ms, and are asked to return a result.
                if (!title.isNullOrBlank()) putExtra("title", title)
                // Clamped so the conversion to int cannot wrap negative. For example,
                // 3_000_000_000 becomes 2_147_483_647, about 24.8 days.
                if (startMs > 0L) putExtra("position", startMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                putExtra("return_result", true)
                putExtra("secure_uri", true)
            }
        }
        // Drop the stream address from the call data before the call is kept for the result.
        call.data.remove("url")
        try {
            // The result is routed to playResult by this name, so the string must match that
            // method.
            startActivityForResult(call, intent, "playResult")
        } catch (e: ActivityNotFoundException) {
            call.reject("That player is not on this device", "NOT_INSTALLED")
        } catch (e: Exception) {
            Log.w(TAG, "play failed: ${e.javaClass.simpleName}")
            call.reject("The player could not be opened", "FAILED")
        }
    }

    @ActivityCallback
    private fun playResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        // opened is always true here because the player was started. resultCode is passed through
        // unchanged.
        val out = JSObject().put("opened", true).put("resultCode", result.resultCode)
        try {
            val extras = result.data?.extras
            // The extra_ keys are read first. A value that is not a number counts as absent.
            val lastMs = msOf(extras, "extra_position") ?: msOf(extras, "position")
            val totalMs = msOf(extras, "extra_duration") ?: msOf(extras, "duration")
            // A position of 0 is reported. A duration of 0 is not.
            if (lastMs != null && lastMs >= 0) out.put("positionMs", lastMs)
            if (totalMs != null && totalMs > 0) out.put("durationMs", totalMs)
            // An end_by of playback_completion, or mpv returning OK without a position, counts as
            // watched through.
            val endedBy = result.data?.getStringExtra("end_by")
            // packageName is still in the call data, because only url was removed before the call
            // was kept.
            val isMpv = (call.getString("packageName") ?: "").startsWith(MPV)
            val completed = endedBy == "playback_completion" ||
                (isMpv && result.resultCode == Activity.RESULT_OK && lastMs == null)
            if (completed) out.put("finished", true)
        } catch (e: Exception) {
            // An unreadable result still means the player handled it.
            Log.w(TAG, "player result unreadable: ${e.javaClass.simpleName}")
        }
        // The user closing the player is the normal case, not an error.
        call.resolve(out)
    }

    /** Open the store page for a named package. */
    @PluginMethod
    fun openStore(call: PluginCall) {
        val pkg = call.getString("packageName")
        if (pkg.isNullOrBlank() || !PACKAGE.matches(pkg)) {
            call.reject("No app named", "BAD_REQUEST")
            return
        }
        // The store links are tried in order until one opens.
        openFirst(call, StoreLinks.appPage(context, pkg))
    }

    /** Checks that the url is an https page; opens nothing and reports it as not opened. */
    @PluginMethod
    fun openPage(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank() || Uri.parse(url).normalizeScheme().scheme != "https") {
            call.reject("Not a web page", "BAD_REQUEST")
            return
        }
        call.resolve(JSObject().put("opened", false))
    }

    /**
     * A trailer for the named title: the given video when an id was supplied, otherwise a search.
     * Each attempt is tried in turn until one opens.
     */
    @PluginMethod
    @Throws(UnsupportedEncodingException::class)
    fun openTrailer(call: PluginCall) {
        val videoId = TrailerLinks.videoId(call.getString("videoId"))
        // A valid video id wins, and the query is then ignored.
        val query = if (videoId != null) null else TrailerLinks.cleanQuery(call.getString("query"))
        if (videoId == null && query == null) {
            call.reject("No trailer named", "BAD_REQUEST")
            return
        }
        // Without an activity the call resolves as not opened rather than rejecting.
        val activity = activity ?: run {
            call.resolve(JSObject().put("opened", false))
            return
        }
        val onTv = BoxInfo.isTelevision(context)
        val attempts = if (videoId != null) {
            TrailerLinks.forVideo(videoId, onTv)
        } else {
            // query cannot be null here, because the check above returned when both were null.
            TrailerLinks.forSearch(query!!, onTv)
        }
        // The activity is started on the UI thread, and the call resolves there once the attempts
        // are done.
        activity.runOnUiThread {
            var opened = false
            // Every failure moves on to the next attempt. Unexpected exceptions are logged but do
            // not stop the loop.
            for (attempt in attempts) {
                try {
                    activity.startActivity(trailerIntent(attempt))
                    opened = true
                    break
                } catch (_: ActivityNotFoundException) {
                    // try the next attempt
                } catch (_: SecurityException) {
                    // try the next attempt
                } catch (e: Exception) {
                    Log.w(TAG, "trailer open failed: ${e.javaClass.simpleName}")
                }
            }
            // opened stays false when every attempt failed or the list was empty.
            call.resolve(JSObject().put("opened", opened))
        }
    }

    /** Open a help page in a browser. Only https links are admitted. */
    @PluginMethod
    fun openLink(call: PluginCall) {
        // Gives back the link as a string, or null when it is not admitted.
        val uri = TutorialLinks.httpsLink(call.getString("url"))
        if (uri == null) {
            call.reject("Not a web page", "BAD_REQUEST")
            return
        }
        val activity = activity ?: run {
            call.resolve(JSObject().put("opened", false))
            return
        }
        activity.runOnUiThread {
            val opened = try {
                // CATEGORY_BROWSABLE limits handlers to activities that accept links opened from a
                // browser.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE))
                true
            } catch (_: ActivityNotFoundException) {
                false
            } catch (_: SecurityException) {
                false
            } catch (e: Exception) {
                Log.w(TAG, "link open failed: ${e.javaClass.simpleName}")
                false
            }
            call.resolve(JSObject().put("opened", opened))
        }
    }

    private fun trailerIntent(a: TrailerLinks.Attempt): Intent {
        val intent = Intent(a.action)
        a.uri?.let { intent.data = Uri.parse(it) }
        a.query?.let { intent.putExtra(TrailerLinks.EXTRA_QUERY, it) }
        when {
            // Both package and activity give an explicit component, and a package alone restricts
            // the match. With neither, only browsable link handlers are matched.
            a.activity != null && a.pkg != null -> intent.setClassName(a.pkg, a.activity)
            a.pkg != null -> intent.setPackage(a.pkg)
            else -> intent.addCategory(Intent.CATEGORY_BROWSABLE)
        }
        return intent
    }

    /** Start the first intent that something handles on the device, else report it opened nothing. */
    private fun openFirst(call: PluginCall, uris: List<String>) {
        val activity = activity ?: run {
            call.resolve(JSObject().put("opened", false))
            return
        }
        activity.runOnUiThread {
            var opened = false
            for (uri in uris) {
                try {
                    // Each store link opens in its own task.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    opened = true
                    break
                } catch (_: ActivityNotFoundException) {
                    // try the next choice
                } catch (e: Exception) {
                    // Logged, and the next link is still tried.
                    Log.w(TAG, "open failed: ${e.javaClass.simpleName}")
                }
            }
            call.resolve(JSObject().put("opened", opened))
        }
    }

    /**
     * A PNG data-URI of the app's icon for the player chooser, drawn at a fixed size. Null on any
     * failure.
     */
    private fun iconOf(ri: ResolveInfo): String? = try {
        val drawable = ri.activityInfo?.applicationInfo?.loadIcon(context.packageManager)
        if (drawable == null) null else {
            // Drawn at ICON_PX regardless of the drawable's own size. 96×96 ARGB_8888 is 36,864
            // bytes before PNG compression.
            val bmp = android.graphics.Bitmap.createBitmap(ICON_PX, ICON_PX, android.graphics.Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, ICON_PX, ICON_PX)
            drawable.draw(android.graphics.Canvas(bmp))
            val out = java.io.ByteArrayOutputStream()
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
            // The bitmap can be freed once its bytes are in out.
            bmp.recycle()
            "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (_: Throwable) { null }

    /** Millis under a player's time extra, if it holds a number. */
    private fun msOf(extras: Bundle?, key: String): Long? =
        if (extras == null || !extras.containsKey(key)) null else (extras.get(key) as? Number)?.toLong()

    companion object {
        private const val TAG = "ExternalPlayer"
        // Render size for the chooser icon (px).
        private const val ICON_PX = 96
        // Used by play and openStore to check packageName before it reaches an intent.
        private val PACKAGE = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+$""")
        // VLC and MPV are matched as prefixes with startsWith.
        private const val VLC = "org.videolan.vlc"
        private const val MPV = "is.xyz.mpv"

        /** Known non-player packages that claim http/https (browsers, download managers). */
        private val NOT_PLAYERS = setOf(
            "com.amazon.cloud9",
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "org.mozilla.firefox",
            "org.mozilla.tv.firefox",
            "org.mozilla.focus",
            "com.microsoft.emmx",
            "com.brave.browser",
            "com.opera.browser",
            "com.opera.mini.native",
            "com.sec.android.app.sbrowser",
            "com.duckduckgo.mobile.android",
            "com.esaba.downloader",
            "com.android.browser",
        )

        /** Package prefixes of non-player receivers. */
        private val NOT_PLAYER_PREFIXES = listOf("com.amazon.dummy.")
    }
}

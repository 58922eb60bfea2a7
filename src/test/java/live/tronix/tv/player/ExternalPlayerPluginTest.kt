/*
 * Exercises the ExternalPlayer plugin under Robolectric: listing installed players, launching one
 * for a stream and reading its result back, and opening store pages, web pages, trailers and
 * links. Calls go through TestApp.call, and started intents are taken from the shadow activity or
 * application. playAndAnswer feeds a result to the activity the plugin started and pumps until the
 * call resolves. Each test checks both the intent built for the target app and the JSON the plugin
 * answers with, or the BAD_REQUEST and NOT_INSTALLED codes for input it refuses.
 */
package live.tronix.tv.player

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import live.tronix.tv.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalPlayerPluginTest {
    private val app = TestApp()
    /**
     * A getter, so each use reads the shadow of the current application.
     */
    private val shadowApp get() = shadowOf(app.activity.application)

    private fun call(method: String, options: String = "{}", timeoutMs: Long = 30_000) =
        app.call("ExternalPlayer", method, options, timeoutMs)

    /** Plays in [pkg] and lets the player answer with [result]; gives the started intent and the answer. */
    private fun playAndAnswer(pkg: String, options: String, resultCode: Int, result: Intent): Pair<Intent, TestApp.Answer> {
        app.installPlayer(pkg, pkg)
        // The short timeout returns the answer while it is still pending, so the result can be
        // delivered after it.
        val answer = call("play", """{"packageName":"$pkg","url":"http://127.0.0.1/a.ts",$options}""", 300)
        val started = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(started.intent, resultCode, result)
        // Pumps for up to a second until the delivered result resolves the answer.
        app.pump(1_000) { answer.resolved != null }
        return started.intent to answer
    }

    @Test
    fun listPlayersListsPlayersButNotBrowsersAndNamesTheStore() {
        app.installPlayer("org.videolan.vlc", "VLC")
        app.installPlayer("com.android.chrome", "Chrome")
        app.installPlayer("com.amazon.dummy.video", "Dummy")
        // Installing com.android.vending makes listPlayers report play as the store.
        shadowOf(app.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val out = call("listPlayers").resolved!!
        assertEquals("play", out.getString("store"))
        val players = out.getJSONArray("players")
        // Only the first package counts as a player; the browser and the dummy video app are
        // filtered out.
        assertEquals(1, players.length())
        assertEquals("org.videolan.vlc", players.getJSONObject(0).getString("packageName"))
        assertEquals("VLC", players.getJSONObject(0).getString("label"))
    }

    @Test
    fun playInVlcAndReadTheResultBack() {
        val result = Intent().putExtra("extra_position", 65_000L).putExtra("extra_duration", 5_400_000L)
        // positionMs 5000.7 is passed to the player truncated to 5000.
        val (intent, answer) = playAndAnswer("org.videolan.vlc", """"title":"A film","positionMs":5000.7""", Activity.RESULT_OK, result)
        assertEquals("org.videolan.vlc", intent.`package`)
        assertEquals("http://127.0.0.1/a.ts", intent.dataString)
        // For this package the title goes out URL-encoded, with the space as %20, and from_start
        // is false.
        assertEquals("A%20film", intent.getStringExtra("title"))
        assertEquals(5_000L, intent.getLongExtra("position", 0))
        assertFalse(intent.getBooleanExtra("from_start", true))
        val out = answer.resolved!!
        // resultCode -1 is Activity.RESULT_OK, and the player's extra_position and extra_duration
        // come back as positionMs and durationMs.
        assertEquals("""{"opened":true,"resultCode":-1,"positionMs":65000,"durationMs":5400000}""", out.toString())
    }

    @Test
    fun otherPlayersGetPlainExtrasAndTheirEndRules() {
        val ended = Intent().putExtra("position", 0).putExtra("duration", 0).putExtra("end_by", "playback_completion")
        // 3000000000 ms is beyond Int range, so the plain position extra is clamped to
        // Int.MAX_VALUE.
        val (intent, answer) = playAndAnswer("com.example.player", """"title":"A film","positionMs":3000000000""", 0, ended)
        assertEquals("A film", intent.getStringExtra("title"))
        assertEquals(Int.MAX_VALUE, intent.getIntExtra("position", 0))
        assertTrue(intent.getBooleanExtra("return_result", false) && intent.getBooleanExtra("secure_uri", false))
        // A position of 0 is reported, a duration of 0 is not.
        assertEquals("""{"opened":true,"resultCode":0,"positionMs":0,"finished":true}""", answer.resolved.toString())

        // mpv closing with OK and no position, or a position that is not a number, is watched through.
        val mpv = playAndAnswer("is.xyz.mpv", """"positionMs":-5""", Activity.RESULT_OK, Intent().putExtra("position", "x"))
        // A negative position sends no position extra at all.
        assertFalse(mpv.first.hasExtra("position"))
        assertEquals("""{"opened":true,"resultCode":-1,"finished":true}""", mpv.second.resolved.toString())
    }

    @Test
    fun playRejectsBadPackagesStreamsAndMissingPlayers() {
        val bad = listOf(
            """{"packageName":"vlc","url":"http://h/a.ts"}""",
            """{"packageName":"1org.vlc","url":"http://h/a.ts"}""",
            """{"packageName":"org.videolan.vlc"}""",
            """{"packageName":"org.videolan.vlc","url":"ftp://h/a.ts"}""",
        )
        // A package name with no dot, one starting with a digit, a missing url and a non-http
        // scheme are all BAD_REQUEST.
        for (options in bad) assertEquals("BAD_REQUEST", call("play", options).rejected!!.getString("code"))
        // With checkActivities on, Robolectric throws when no activity resolves an intent, which
        // the plugin reports as NOT_INSTALLED.
        shadowApp.checkActivities(true)
        val missing = call("play", """{"packageName":"org.videolan.vlc","url":"https://h/a.ts"}""")
        assertEquals("NOT_INSTALLED", missing.rejected!!.getString("code"))
    }

    @Test
    fun openStoreOpensTheStoresPageFirst() {
        // x is not accepted as a package name.
        assertEquals("BAD_REQUEST", call("openStore", """{"packageName":"x"}""").rejected!!.getString("code"))
        assertTrue(call("openStore", """{"packageName":"org.videolan.vlc"}""").resolved!!.getBoolean("opened"))
        // With no store on the box, the web pages.
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=org.videolan.vlc", shadowApp.nextStartedActivity.dataString)
    }

    @Test
    fun openPageOpensNothing() {
        // An https page resolves with opened false and starts nothing, while http is refused
        // outright.
        assertFalse(call("openPage", """{"url":"https://example.com/"}""").resolved!!.getBoolean("opened"))
        assertEquals("BAD_REQUEST", call("openPage", """{"url":"http://example.com/"}""").rejected!!.getString("code"))
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun openTrailerPrefersTheTvAppOnTelevisions() {
        shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // The video id is trimmed and the query is ignored when an id is given; with the leanback
        // feature the TV app package is targeted.
        assertTrue(call("openTrailer", """{"videoId":" dQw4w9WgXcQ ","query":"ignored"}""").resolved!!.getBoolean("opened"))
        val started = shadowApp.nextStartedActivity
        assertEquals("vnd.youtube:dQw4w9WgXcQ", started.dataString)
        assertEquals("com.google.android.youtube.tv", started.`package`)
        assertTrue(call("openTrailer", """{"query":"The\nFilm"}""").resolved!!.getBoolean("opened"))
        // A newline in the query becomes a space.
        assertEquals("The Film", shadowApp.nextStartedActivity.getStringExtra("query"))
        // An id this short is refused.
        assertEquals("BAD_REQUEST", call("openTrailer", """{"videoId":"short"}""").rejected!!.getString("code"))
    }

    @Test
    fun openLinkOpensHttpsLinksInABrowser() {
        // The scheme is lowercased before opening, and the intent carries CATEGORY_BROWSABLE.
        assertTrue(call("openLink", """{"url":"HTTPS://example.com/help"}""").resolved!!.getBoolean("opened"))
        val started = shadowApp.nextStartedActivity
        assertEquals("https://example.com/help", started.dataString)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("BAD_REQUEST", call("openLink", """{"url":"http://example.com/help"}""").rejected!!.getString("code"))
    }
}

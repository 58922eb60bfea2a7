package live.tronix.tv.player.mpv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * MPV availability and its persistent failure flag.
 *
 * The failure flag is version-scoped: it only blocks MPV when it was recorded
 * by this build (46); a flag from another build is cleared when read.
 */
object MpvSupport {
    private const val PREFS = "tronix_player_engine"
    private const val KEY_FAILED = "mpvFailed"
    private const val KEY_REASON = "mpvFailReason"
    private const val KEY_VERSION = "mpvFailVersion"
    private const val KEY_INIT_PENDING = "mpvInitPending"
    private const val KEY_ZERO_COPY_OFF = "mpvZeroCopyOff"

    // Label of the bundled library.
    const val LIB_LABEL = "libmpv 0.5.1 LGPL (mpv 0.40.0)"

    // ABIs MPV is bundled for.
    private val ABIS = setOf("arm64-v8a", "armeabi-v7a")

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The blocking reason, or null when MPV may be offered. Permanent checks
     * first (Android 8+ / supported ABI), then the persistent failure flag.
     */
    fun blockedReason(ctx: Context): String? {
        // VERSION_CODES.O is API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "MPV needs Android 8 or newer on this box."
        }
        // The first entry is the primary ABI; an empty list gives "", which is never in ABIS.
        val cpu = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        if (cpu !in ABIS) {
            return "MPV isn't included for this box's processor ($cpu)."
        }
        val p = prefs(ctx)
        // An init that began but never finished means the process died
        // mid-creation — count it as a failure.
        if (p.getBoolean(KEY_INIT_PENDING, false)) {
            // This stamps the current build and clears the pending marker, so the checks below
            // return this reason.
            markFailed(ctx, "MPV closed the app while starting.")
        }
        if (!p.getBoolean(KEY_FAILED, false)) return null
        // A failure recorded by another build no longer applies.
        if (p.getInt(KEY_VERSION, -1) != 46) {
            clearFailure(ctx)
            return null
        }
        return p.getString(KEY_REASON, null) ?: "MPV couldn't start on this box."
    }

    /** Records a failure for this build. Synchronous (commit) so a crash right
     *  after still finds it. */
    fun markFailed(ctx: Context, reason: String) {
        // Removing the pending marker stops one crash from being recorded twice.
        prefs(ctx).edit()
            .putBoolean(KEY_FAILED, true)
            .putString(KEY_REASON, reason)
            .putInt(KEY_VERSION, 46)
            .remove(KEY_INIT_PENDING)
            .commit()
    }

    /** Removes any recorded failure and pending init marker. */
    fun clearFailure(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_FAILED)
            .remove(KEY_REASON)
            .remove(KEY_VERSION)
            .remove(KEY_INIT_PENDING)
            .commit()
    }

    /** False once zero-copy output has been marked failed for this build. */
    fun zeroCopyAllowed(ctx: Context): Boolean =
        prefs(ctx).getInt(KEY_ZERO_COPY_OFF, -1) != 46

    /** Turns zero-copy output off for this build. */
    fun markZeroCopyFailed(ctx: Context) {
        // apply writes asynchronously, unlike the commits used for the failure flag and the init
        // marker.
        prefs(ctx).edit().putInt(KEY_ZERO_COPY_OFF, 46).apply()
    }

    /** Call before libmpv initialisation and [endInit] after it succeeds; a
     *  marker left pending is treated as a crash by [blockedReason]. */
    fun beginInit(ctx: Context) {
        // commit puts the marker on disk before native init runs, so it survives if that init
        // kills the process.
        prefs(ctx).edit().putBoolean(KEY_INIT_PENDING, true).commit()
    }

    fun endInit(ctx: Context) {
        prefs(ctx).edit().remove(KEY_INIT_PENDING).commit()
    }

    /** User-facing reason for a throwable raised while starting MPV. */
    fun reasonOf(t: Throwable): String = when (t) {
        is UnsatisfiedLinkError ->
            "MPV's files are missing for this box."
        is ExceptionInInitializerError, is NoClassDefFoundError ->
            "MPV's files could not be loaded on this box."
        else -> "MPV couldn't start on this box (${t.javaClass.simpleName})."
    }
}

package live.tronix.tv.notify

import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.regex.PatternSyntaxException

/** Which alert rows show on this box, and when a row counts as announced. */
object AlertRules {
    // Supabase's timestamptz: date, time, optional fraction, then Z or an offset.
    private val ISO = Regex("""(\d{4})-(\d\d)-(\d\d)[T ](\d\d):(\d\d):(\d\d)(?:\.(\d+))?(Z|[+-]\d\d(?::?\d\d)?)""", RegexOption.IGNORE_CASE)

    /** True for the store build. */
    fun isStoreFlavor(flavor: String): Boolean = flavor == "play"

    /** Case-insensitive; null for a blank text or an invalid pattern. */
    fun compileFilter(text: String?): Regex? {
        if (text.isNullOrBlank()) return null
        return try {
            Regex(text, RegexOption.IGNORE_CASE)
        } catch (_: PatternSyntaxException) {
            null
        }
    }

    /** Epoch ms of startsAt, else of createdAt; null when neither parses. */
    fun announcedAt(row: AlertRow): Long? = epochMs(row.startsAt) ?: epochMs(row.createdAt)

    /**
     * True when the row has an id, has started, has not expired, names this flavor (or none, or "all")
     * in appMatch and audience, and [excludeRe] finds nothing in its title, message or source. A set
     * but unreadable start or end does not show.
     */
    fun shows(row: AlertRow, flavor: String, excludeRe: Regex?, nowMs: Long): Boolean {
        if (row.id.isBlank()) return false
        if (row.startsAt != null && (epochMs(row.startsAt) ?: return false) > nowMs) return false
        if (row.expiresAt != null && (epochMs(row.expiresAt) ?: return false) <= nowMs) return false
        if (!names(row.appMatch, flavor) || !names(row.audience, flavor)) return false
        return excludeRe == null || listOf(row.title, row.message, row.source).none { excludeRe.containsMatchIn(it) }
    }

    private fun names(list: String?, flavor: String): Boolean {
        if (list.isNullOrBlank()) return true
        val items = list.split(',').map { it.trim() }
        return items.any { it.equals("all", true) || it.equals(flavor, true) }
    }

    private fun epochMs(text: String?): Long? {
        val g = ISO.matchEntire(text?.trim() ?: return null)?.groupValues ?: return null
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            isLenient = false
            clear()
            set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
        }
        val ms = try {
            cal.timeInMillis
        } catch (_: IllegalArgumentException) {
            return null   // no such date or time
        }
        val zone = g[8].filter { it.isDigit() }
        val offsetMin = if (zone.isEmpty()) 0 else zone.take(2).toInt() * 60 + zone.drop(2).ifEmpty { "0" }.toInt()
        val sign = if (g[8].startsWith("-")) -1 else 1
        return ms + g[7].padEnd(3, '0').take(3).toLong() - sign * offsetMin * 60_000L
    }
}

/*
 * Checks the pure rules in AlertRules: whether a row shows at a fixed now, its start and expiry
 * window, the app and audience lists, the title filter for store flavors, and the instant an alert
 * counts as announced. row fills every AlertRow field with a default, so each case sets only the
 * fields it tests. shows always passes the play flavor and the fixed now.
 */
package live.tronix.tv.notify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertRulesTest {
    private val now = 1_700_000_000_000L   // 2023-11-14T22:13:20Z

    private fun row(
        id: String = "1", title: String = "t", appMatch: String = "", audience: String? = null,
        createdAt: String? = null, startsAt: String? = null, expiresAt: String? = null,
    ) = AlertRow(id, title, "m", "info", appMatch, "s", audience, createdAt, startsAt, expiresAt)

    private fun shows(row: AlertRow, filter: Regex? = null) = AlertRules.shows(row, "play", filter, now)

    @Test
    fun timeWindowAndId() {
        // The window includes its start and excludes its expiry: a start equal to now shows, and
        // an expiry equal to now does not.
        assertTrue(shows(row(startsAt = "2023-11-14T22:13:20Z", expiresAt = "2023-11-14T22:13:21Z")))
        assertFalse(shows(row(startsAt = "2023-11-14T22:13:21Z")))
        assertFalse(shows(row(expiresAt = "2023-11-14T22:13:20Z")))
        // An expiry that does not parse hides the row, and a blank id never shows.
        assertFalse(shows(row(expiresAt = "never")))
        assertFalse(shows(row(id = " ")))
    }

    @Test
    fun flavorLists() {
        // Empty, ALL and a comma list naming play all match; entries are matched whole, so playful
        // does not count as play.
        for (list in listOf("", "ALL", "amazon, play")) assertTrue(shows(row(appMatch = list, audience = list)))
        assertFalse(shows(row(appMatch = "amazon")))
        assertFalse(shows(row(audience = "amazon,playful")))
    }

    @Test
    fun filterOnStoreFlavorOnly() {
        assertTrue(AlertRules.isStoreFlavor("play"))
        assertFalse(AlertRules.isStoreFlavor("amazon"))
        assertNull(AlertRules.compileFilter(" "))
        // A blank pattern and a pattern that does not compile both give no filter.
        assertNull(AlertRules.compileFilter("(beta"))
        val re = AlertRules.compileFilter("BETA")
        // BETA hides a title containing beta, so the filter ignores case; a row with the default
        // texts still shows.
        assertFalse(shows(row(title = "Join the beta"), re))
        assertTrue(shows(row(), re))
    }

    @Test
    fun announcedAtForms() {
        fun at(startsAt: String?, createdAt: String?) = AlertRules.announcedAt(row(startsAt = startsAt, createdAt = createdAt))
        assertEquals(now, at(null, "2023-11-14T22:13:20Z"))
        // An offset of +01:00 one hour ahead cancels out, and the fraction adds 123 ms, with the
        // digits beyond milliseconds dropped.
        assertEquals(now + 123, at(null, "2023-11-14T23:13:20.123456+01:00"))
        // A startsAt that parses wins over createdAt; one that does not parse falls back to
        // createdAt.
        assertEquals(now, at("2023-11-14T20:13:20-02:00", "2020-01-01T00:00:00Z"))
        assertEquals(now, at("soon", "2023-11-14T22:13:20Z"))
        // An impossible calendar day gives null rather than rolling over, as does a row with
        // neither time.
        assertNull(at(null, "2023-02-30T00:00:00Z"))
        assertNull(at(null, null))
    }
}

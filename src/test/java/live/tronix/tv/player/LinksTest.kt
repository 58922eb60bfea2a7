/*
 * Checks TrailerLinks, which orders the attempts to open a trailer by video id or by search, and
 * TutorialLinks.httpsLink, which accepts only well-formed https links. The attempts are plain
 * values, so the order of packages, actions and activities can be compared directly.
 */
package live.tronix.tv.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinksTest {
    @Test
    fun trailerAttemptsOrderTheAppsForTheBox() {
        val phone = TrailerLinks.forVideo("dQw4w9WgXcQ", tv = false)
        // A phone tries the phone app twice, then the TV app twice, then two attempts with no
        // package.
        assertEquals(listOf(TrailerLinks.APP_PHONE, TrailerLinks.APP_PHONE, TrailerLinks.APP_TV, TrailerLinks.APP_TV, null, null),
            phone.map { it.pkg })
        val tv = TrailerLinks.forVideo("dQw4w9WgXcQ", tv = true)
        assertEquals(TrailerLinks.APP_TV, tv.first().pkg)
        // On a TV the TV app comes first, and the sixth attempt names FIRE_TV_ACTIVITY.
        assertEquals(TrailerLinks.FIRE_TV_ACTIVITY, tv[5].activity)
        val search = TrailerLinks.forSearch("a b", tv = false)
        assertEquals(TrailerLinks.ACTION_SEARCH, search.first().action)
        assertEquals("a b", search.first().query)
        // The last search attempt is a view of a web results address with the query form-encoded,
        // so the space becomes +.
        assertEquals(TrailerLinks.Attempt(TrailerLinks.ACTION_VIEW, "https://www.youtube.com/results?search_query=a+b"), search.last())
        // A query longer than MAX_QUERY is cut to it, and one of whitespace alone gives null.
        assertEquals("x".repeat(TrailerLinks.MAX_QUERY), TrailerLinks.cleanQuery("x".repeat(200)))
        assertNull(TrailerLinks.cleanQuery(" \t\n"))
    }

    @Test
    fun tutorialLinksAdmitOnlyWellFormedHttps() {
        // Surrounding spaces are trimmed and the mixed-case scheme is lowercased, with the path,
        // query and fragment kept.
        assertEquals("https://example.com/a?b#c", TutorialLinks.httpsLink("  HtTpS://example.com/a?b#c "))
        // Refused: null, http, localhost, a space in the host, angle brackets, a host starting
        // with a hyphen, and anything longer than MAX_LENGTH.
        val refused = listOf(null, "http://example.com/", "https://localhost/", "https://exa mple.com/",
            "https://example.com/<x>", "https://-bad.com/", "https://example.com/" + "a".repeat(TutorialLinks.MAX_LENGTH))
        for (link in refused) assertNull(link, TutorialLinks.httpsLink(link))
    }
}

package live.tronix.tv.player

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Pure builders for TV trailer launches.
 *
 * A trailer on a television should open the TV YouTube app. `vnd.youtube:<id>`
 * is YouTube's video deep link. Search uses Android's cross-app search
 * contract: `ACTION_SEARCH` with the `query` extra. Web HTTPS URLs are
 * fallbacks that come after the app attempts.
 */
object TrailerLinks {
  /** Standard Android SearchManager extra for ACTION_SEARCH. */
  const val EXTRA_QUERY = "query"
  const val ACTION_SEARCH = "android.intent.action.SEARCH"
  const val ACTION_VIEW = "android.intent.action.VIEW"
  const val APP_PHONE = "com.google.android.youtube"
  const val APP_TV = "com.google.android.youtube.tv"
  const val APP_FIRE_TV = "com.amazon.firetv.youtube"
  const val FIRE_TV_ACTIVITY = "dev.cobalt.app.MainActivity"

  /** `(action, uri, explicit package, explicit activity, extra query)`. */
  data class Attempt(
    val action: String,
    val uri: String?,
    val pkg: String? = null,
    val activity: String? = null,
    val query: String? = null
  )

  /** 11 URL-safe characters, YouTube's public video id shape. */
  private val VIDEO_ID = Regex("^[A-Za-z0-9_-]{11}$")
  private val CONTROL = Regex("\\p{Cntrl}+")
  private val SPACES = Regex("\\s+")

  const val MAX_QUERY = 120

  /** Public id only; anything else never reaches an Intent. */
  fun videoId(raw: String?): String? {
    // Surrounding whitespace is dropped first. Anything that is not exactly 11 characters from
    // [A-Za-z0-9_-] gives null.
    val id = raw?.trim()
    return if (id != null && VIDEO_ID.matches(id)) id else null
  }

  /** One-line query. Control bytes turn to spaces before they reach an app. */
  fun cleanQuery(raw: String?): String? {
    // Control characters, including newline and tab, become spaces before whitespace runs
    // collapse, so "a\n\tb" gives "a b". Null or blank input gives null.
    val q = raw
      ?.replace(CONTROL, " ")
      ?.replace(SPACES, " ")
      ?.trim()
      .orEmpty()
    if (q.isEmpty()) return null
    // The cut is trimmed again, so a cut that ends just after a space can leave 119 characters or
    // fewer.
    return if (q.length > MAX_QUERY) q.substring(0, MAX_QUERY).trim() else q
  }

  /** YouTube app deep link for a video id. */
  fun appLink(id: String): String = "vnd.youtube:$id"

  fun watchPage(id: String): String = "https://www.youtube.com/watch?v=$id"

  /**
   * URLEncoder form-encodes, so spaces become "+". The charset is passed by name, which is why the
   * checked exception is declared.
   */
  @Throws(UnsupportedEncodingException::class)
  fun searchPage(query: String): String =
    "https://www.youtube.com/results?search_query=" +
      URLEncoder.encode(query, "UTF-8")

  /**
   * Both YouTube apps are always tried. Only which one goes first depends on tv.
   */
  private fun apps(tv: Boolean): List<String> =
    if (tv) listOf(APP_TV, APP_PHONE)
    else listOf(APP_PHONE, APP_TV)

  /**
   * Ordered launch attempts for a known video: each YouTube app by deep link
   * and by watch page, then any handler.
   */
  fun forVideo(id: String, tv: Boolean): List<Attempt> {
    val link = appLink(id)
    val page = watchPage(id)
    val out = mutableListOf<Attempt>()
    for (pkg in apps(tv)) {
      out += Attempt(ACTION_VIEW, link, pkg)
      out += Attempt(ACTION_VIEW, page, pkg)
    }
    // Amazon's YouTube app: by package, then by explicit activity.
    if (tv) {
      out += Attempt(ACTION_VIEW, page, pkg = APP_FIRE_TV)
      out += Attempt(ACTION_VIEW, page, pkg = APP_FIRE_TV,
        activity = FIRE_TV_ACTIVITY)
    }
    // Generic safety net: whatever opens YouTube. App first, web last.
    out += Attempt(ACTION_VIEW, link)
    out += Attempt(ACTION_VIEW, page)
    return out
  }

  /**
   * Ordered attempts for a query: `ACTION_SEARCH` + the `query` extra per
   * app; the last attempt is the public web URL.
   */
  @Throws(UnsupportedEncodingException::class)
  fun forSearch(query: String, tv: Boolean): List<Attempt> {
    val page = searchPage(query)
    val out = mutableListOf<Attempt>()
    for (pkg in apps(tv)) {
      // A search attempt carries no URI; the text travels only in the query extra.
      out += Attempt(ACTION_SEARCH, uri = null, pkg = pkg, query = query)
      out += Attempt(ACTION_VIEW, page, pkg)
    }
    if (tv) {
      out += Attempt(ACTION_VIEW, page, pkg = APP_FIRE_TV)
      out += Attempt(ACTION_VIEW, page, pkg = APP_FIRE_TV,
        activity = FIRE_TV_ACTIVITY)
    }
    // The final attempt has no package, so any browser or handler may open the results page.
    out += Attempt(ACTION_VIEW, page)
    return out
  }
}

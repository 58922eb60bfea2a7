package live.tronix.tv.player

/**
 * Validation gate for the dashboard `tutorialLink`: only a well-formed HTTPS link
 * passes; anything else is treated as "no link".
 */
object TutorialLinks {

    /** Longest accepted link; anything longer is rejected outright. */
    const val MAX_LENGTH = 2000

    private val LINK =
        Regex("""^https://[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\.[A-Za-z][A-Za-z0-9-]*[A-Za-z0-9](:[0-9]{1,5})?([/?#].*)?$""")

    // Checked before the shape: whitespace and control characters, Unicode
    // Z-separators, angle brackets, quotes, backslash, braces, pipe, caret and
    // the U+FFFE/U+FFFF noncharacters.
    private val FORBIDDEN =
        Regex("[\\s\\p{Cntrl}\\p{Z}<>\"'`\\\\{}|^\\uFFFE\\uFFFF]")

    /** The link when it is a valid HTTPS URL, null otherwise (missing / malformed /
     *  unsafe / non-https). A case-insensitive scheme is rewritten to lowercase
     *  https://. */
    fun httpsLink(raw: String?): String? {
        // Trimming first keeps surrounding whitespace out of the length count and out of the
        // forbidden-character check.
        val link = raw?.trim() ?: return null
        if (link.length !in 12..MAX_LENGTH) return null
        val canonical = if (link.regionMatches(0, "https://", 0, 8, ignoreCase = true))
            "https://" + link.substring(8) else link
        if (FORBIDDEN.containsMatchIn(canonical)) return null
        return if (LINK.matches(canonical)) canonical else null
    }
}

package live.tronix.tv.notify

/**
 * The displayable model of one broadcast — enough to build a notification. Kept separate from the
 * raw [AlertRow] so the poll worker only ever shows the fields the user actually sees.
 */
data class Alert(
    val id: String,
    val title: String,
    val message: String,
    val severity: String,
)

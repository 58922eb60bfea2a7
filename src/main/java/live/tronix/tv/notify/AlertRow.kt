package live.tronix.tv.notify

/**
 * One row of Supabase's app_alerts table as the poll worker reads it. Unset columns are null or blank;
 * [AlertRules] decides whether the row shows here.
 */
data class AlertRow(
    val id: String,
    val title: String,
    val message: String,
    val severity: String,
    val appMatch: String,
    val source: String,
    val audience: String?,
    val createdAt: String?,
    val startsAt: String?,
    val expiresAt: String?,
)

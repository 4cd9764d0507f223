/*
 * Plain data holder for one report notification with fields title, body, to and app.
 */
package net.pelravo.agent.feature.notifiers.turquoiseSqlReports

data class TurquoiseSqlReportsNotification(
    val title: String,
    val body: String,
    val to: String,
    val app: String,
)

/*
 * Polls a configured database table and pushes each due row to the websocket session as a
 * "notification" message, then lowers that row's KACKEZ by one. start returns at once when no
 * table is configured; otherwise it hands launchRepeating a block that builds a two-minute window
 * around the current time, selects matching rows, sends and updates each, then waits
 * config.notification.period seconds.
 */
package net.pelravo.agent.feature.notifiers.turquoiseSqlReports

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.delay
import net.pelravo.agent.device.DatabaseEngine
import net.pelravo.agent.feature.notifiers.Notifier
import net.pelravo.agent.model.TnpMessage
import net.pelravo.agent.util.TurquoiseWebSocketSession
import net.pelravo.agent.util.launchRepeating
import net.pelravo.agent.util.sendTnpMessage
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.gson
import net.pelravo.util.logger

class TurquoiseSqlReportsNotifier @Inject constructor(
    private val dbEngine: DatabaseEngine,
    private val config: TurquoiseAgentConfig,
) : Notifier {

    companion object {

        const val LOGIN_SUCCESS_EVENT = "login"
    }

    override fun start(session: TurquoiseWebSocketSession) {
        // A null notification section or a null or blank table name skips the checker; the later
        // non-null uses of config.notification.table depend on this check.
        if (config.notification?.table.isNullOrBlank()) {
            return
        }
        logger.info { "Starting Notification Checker..." }

        session.launchRepeating {
            // Times use the JVM default time zone; at 10:30:15 the window is '10:29:15' to
            // '10:31:15'. With a period under two minutes, a row can fall in several windows and
            // be sent once per poll.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val minuteBefore = Calendar.getInstance()
                .also { it.add(Calendar.MINUTE, -1) }
                .let { dateFormat.format(it.time) }

            val minuteAfter = Calendar.getInstance()
                .also { it.add(Calendar.MINUTE, 1) }
                .let { dateFormat.format(it.time) }

            // Notifications due within one minute of now that still have sends left
            val sql = "SELECT * FROM ${config.notification.table} WHERE KACKEZ <> 0 AND BILDIRIMZAMANI BETWEEN '$minuteBefore' AND '$minuteAfter'"

            logger.info { sql }
            dbEngine.execute(sql).also {
                it.results.forEach {
                    // Missing or non-string columns are sent as empty strings.
                    session.sendTnpMessage(
                        TnpMessage(event = "notification",
                            args = gson.toJsonTree(TurquoiseSqlReportsNotification(
                                title = it["BASLIK"] as? String ?: "",
                                body = it["MESAJ"] as? String ?: "",
                                to = it["KIME"] as? String ?: "",
                                app = it["PROGRAM"] as? String ?: "",
                            )).asJsonObject
                        )
                    )
                    // A missing or non-numeric KACKEZ reads as 0; a row with 3 is rewritten to 2,
                    // and rows at 0 drop out of the query.
                    val kackez = (it["KACKEZ"] as? Number)?.toInt() ?: 0
                    dbEngine.execute("UPDATE ${config.notification.table} SET KACKEZ = ${kackez - 1} WHERE ID=${it["ID"]}")
                }
            }

            // The period is in seconds, so 30 becomes 30000 ms.
            val period = Duration.ofSeconds(config.notification.period).toMillis()
            delay(period)
        }
    }
}

/*
 * Keeps one agent connected to the server's WebSocket address and answers it there. Each pass of
 * run opens the socket, sends a login message with the license and AGENT_VERSION, and reads text
 * frames as TnpMessage JSON. The login-success event sets the state to CONNECTED and starts the
 * SQL-reports notifier on the session. Every other event is answered in its own coroutine by the
 * responder whose eventName matches. When the socket closes or fails, the children are cancelled,
 * the state becomes DISCONNECTED, and the loop dials again after RECONNECT_DELAY_MS.
 */
package net.pelravo.agent

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.pelravo.agent.feature.notifiers.turquoiseSqlReports.TurquoiseSqlReportsNotifier
import net.pelravo.agent.feature.responders.Responder
import net.pelravo.agent.feature.responders.approval.ApprovalResponder
import net.pelravo.agent.feature.responders.logs.LogsResponder
import net.pelravo.agent.feature.responders.query.QueryResponder
import net.pelravo.agent.feature.responders.stats.StatsResponder
import net.pelravo.agent.feature.responders.update.UpdateResponder
import net.pelravo.agent.model.TnpMessage
import net.pelravo.agent.util.TurquoiseWebSocketSession
import net.pelravo.agent.util.sendTnpMessage
import net.pelravo.approval.ApprovalManager
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.gson
import net.pelravo.util.logger

/**
 * Sent both in the login request and in UpdateResponder's reply, so the server sees the same
 * version in both.
 */
const val AGENT_VERSION = "1.0.0"

/**
 * Logs in to the Turquoise server, answers its requests and runs the notifier while connected.
 */
class Agent @Inject constructor(
    private val config: TurquoiseAgentConfig,
    statsResponder: StatsResponder,
    queryResponder: QueryResponder,
    approvalResponder: ApprovalResponder,
    private val turquoiseSqlReportsNotifier: TurquoiseSqlReportsNotifier,
    updateResponder: UpdateResponder,
    logsResponder: LogsResponder,
    val approvalManager: ApprovalManager,
) {
    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    @Volatile
    var connectionState = ConnectionState.CONNECTING
        private set

    /**
     * Keyed by eventName, so a message with event "stats" reaches StatsResponder. If two
     * responders shared a name, associateBy would keep the last one. The login-success event is
     * handled in run, not here.
     */
    private val responders: Map<String, Responder<*>> = listOf(
        statsResponder, queryResponder, approvalResponder, updateResponder, logsResponder,
    ).associateBy { it.eventName }

    /**
     * Connects again after each lost connection, until the calling job is cancelled.
     */
    suspend fun run() {
        // use closes the CIO client when run ends. The endless loop is left only by an exception,
        // such as the job's cancellation.
        HttpClient(CIO) { install(WebSockets) }.use { client ->
            while (true) {
                // Reset on every attempt, so between the delay and the next login success a reader
                // sees CONNECTING.
                connectionState = ConnectionState.CONNECTING
                try {
                    client.webSocket(config.environment.address) {
                        // coroutineScope waits for all its children before it returns. The
                        // notifier and the answers launch there, so the scope would never finish
                        // without the cancelChildren below.
                        coroutineScope {
                            // The session delegates to this inner scope, so whatever the notifier
                            // launches on it is a child that cancelChildren ends.
                            val session = TurquoiseWebSocketSession(this@webSocket, this)
                            // The login goes out first; the server's reply arrives as a frame in
                            // the loop below.
                            session.sendTnpMessage(TnpMessage("login", body = gson.toJsonTree(LoginRequest(config.license, AGENT_VERSION))))
                            for (frame in incoming) {
                                // Only text frames carry TnpMessage JSON; all others are skipped.
                                if (frame !is Frame.Text) continue
                                // Malformed JSON throws here, which ends this connection through
                                // the catch below and leads to a reconnect.
                                val message = gson.fromJson(frame.readText(), TnpMessage::class.java)
                                if (message.event == TurquoiseSqlReportsNotifier.LOGIN_SUCCESS_EVENT) {
                                    logger.info { "Logged in to ${config.environment.address} as ${config.license.username}" }
                                    connectionState = ConnectionState.CONNECTED
                                    // Runs on each login-success message, so a repeated success
                                    // event calls start again on the same session.
                                    turquoiseSqlReportsNotifier.start(session)
                                } else {
                                    // Each answer gets its own child coroutine, so a slow query
                                    // does not hold up reading the next frames.
                                    launch { answer(session, message) }
                                }
                            }
                            // The socket is closed: end the notifier and any answers still running.
                            coroutineContext.cancelChildren()
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling run's job stops the loop, instead of being
                    // logged as a failed connection and retried.
                    throw e
                } catch (e: Exception) {
                    // Any other failure, such as a refused connection, a dropped socket or bad
                    // JSON, is logged and falls through to the reconnect.
                    logger.warn { "Connection to ${config.environment.address} failed: ${e.message}" }
                }
                connectionState = ConnectionState.DISCONNECTED
                // With 5_000 ms, a server that refuses connections is tried again about every five
                // seconds plus the time the connect takes.
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    /**
     * Finds the responder for the event, lets it build the reply, copies the request's uuid onto
     * the reply, and sends it under the same event name.
     */
    private suspend fun answer(session: TurquoiseWebSocketSession, message: TnpMessage) {
        // Unknown events are logged and dropped, and nothing goes back to the server.
        val responder = responders[message.event] ?: return logger.warn { "No responder for event ${message.event}" }
        try {
            // A null reply means the responder chose not to answer; ApprovalResponder does this
            // for a message without a body.
            val response = responder.respond(message) ?: return
            // The uuid is taken only when the body is a JSON object; a body of {"uuid":"a1",…}
            // gives the reply uuid "a1". Any other body leaves it null.
            response.uuid = message.body?.takeIf { it.isJsonObject }?.asJsonObject?.get("uuid")?.asString
            session.sendTnpMessage(TnpMessage(message.event, body = gson.toJsonTree(response)))
        } catch (e: CancellationException) {
            // Rethrown so that a closing socket ends the answer quietly instead of logging it as
            // an error.
            throw e
        } catch (e: Exception) {
            // A failed answer is logged, the server gets no reply, and the connection stays up.
            logger.error(e) { "Answering ${message.event} failed" }
        }
    }

    /**
     * Serialized by gson as the body of the login message.
     */
    private data class LoginRequest(val license: TurquoiseAgentConfig.License, val version: String)

    companion object {
        const val RECONNECT_DELAY_MS = 5_000L
    }
}

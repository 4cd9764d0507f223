package net.pelravo.agent.util

import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.pelravo.agent.model.TnpMessage
import net.pelravo.util.gson

/**
 * A logged-in socket to the Turquoise server. Its scope lives as long as the socket: the agent
 * cancels it when the connection ends, and with it everything launched here.
 */
class TurquoiseWebSocketSession(
    val socket: WebSocketSession,
    scope: CoroutineScope,
) : CoroutineScope by scope

/**
 * Runs block again and again until the session ends.
 */
fun TurquoiseWebSocketSession.launchRepeating(block: suspend CoroutineScope.() -> Unit): Job = launch {
    // isActive is checked only between runs, so cancelling the session stops the loop after the
    // current block returns or reaches a suspension point.
    while (isActive) {
        block()
    }
}

/**
 * The message is serialised with the shared Gson and sent as a single text frame.
 */
suspend fun TurquoiseWebSocketSession.sendTnpMessage(message: TnpMessage) {
    socket.send(gson.toJson(message))
}

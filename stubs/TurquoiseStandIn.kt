// Stand-in for the outside servers that the agent talks to and that can't be had here: the
// Turquoise server (agents log in over a WebSocket; any account is taken), the relay, and GitHub's
// GET /user/emails. It is not the real Turquoise server; it only lets the agent's code run.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.TurquoiseStandInKt -Dexec.args="PORT [TOKEN=EMAIL ...]"
package stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import net.pelravo.util.gson

fun main(args: Array<String>) {
    val githubTokens = args.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") }
    TurquoiseStandIn(args.firstOrNull()?.toInt() ?: 9000, githubTokens).server.start(wait = true)
}

class TurquoiseStandIn(port: Int, githubTokens: Map<String, String>) {
    private val agents = ConcurrentHashMap<String, DefaultWebSocketServerSession>()
    private val replies = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()
    private val notifications = CopyOnWriteArrayList<JsonElement>()
    private val relay = ConcurrentHashMap<String, String>()

    val server = embeddedServer(Netty, port) {
        install(WebSockets)
        routing {
            // An agent logs in with its first message; later messages are replies or notifications.
            webSocket("/agent") {
                val login = JsonParser.parseString((incoming.receive() as Frame.Text).readText()).asJsonObject
                val username = login["body"].asJsonObject["license"].asJsonObject["username"].asString
                agents[username] = this
                send("""{"event":"login"}""")
                try {
                    for (frame in incoming) {
                        val message = JsonParser.parseString((frame as? Frame.Text ?: continue).readText()).asJsonObject
                        if (message["event"].asString == "notification") {
                            notifications.add(message["args"])
                        } else {
                            replies.remove(message["body"]?.asJsonObject?.get("uuid")?.asString)?.complete(message)
                        }
                    }
                } finally {
                    agents.remove(username, this)
                }
            }
            get("/agents") { call.respondJson(gson.toJson(agents.keys)) }
            // Body: {"event": "...", "body": {...}}; the reply is the agent's answer, uuid and all.
            post("/agents/{username}/send") {
                val session = agents[call.parameters["username"]] ?: return@post call.respond(HttpStatusCode.NotFound)
                val message = JsonParser.parseString(call.receiveText()).asJsonObject
                val uuid = UUID.randomUUID().toString()
                val body = (message["body"] ?: JsonObject()).asJsonObject.also { it.addProperty("uuid", uuid) }
                message.add("body", body)
                val reply = CompletableDeferred<JsonElement>().also { replies[uuid] = it }
                session.send(message.toString())
                val answer = withTimeoutOrNull(30_000) { reply.await() } ?: return@post call.respond(HttpStatusCode.GatewayTimeout)
                call.respondJson(answer.toString())
            }
            get("/notifications") { call.respondJson(gson.toJson(notifications)) }
            post("/relay") {
                relay[call.request.header("X-Relay-Key") ?: return@post call.respond(HttpStatusCode.BadRequest)] = call.receiveText()
                call.respond(HttpStatusCode.OK)
            }
            get("/relay/{key}") {
                call.respondJson(relay[call.parameters["key"]] ?: return@get call.respond(HttpStatusCode.NotFound))
            }
            get("/github/user/emails") {
                // Only an Authorization header of the form "Bearer TOKEN" is matched here;
                // GitHub's REST API also accepts the "token TOKEN" scheme.
                val email = githubTokens[call.request.header("Authorization")?.removePrefix("Bearer ")]
                    ?: return@get call.respondText("""{"message":"Bad credentials"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
                // Each known token gets one fixed address marked primary and verified, with no
                // visibility field; GitHub lists every address of the user with its real verified
                // state.
                call.respondJson(gson.toJson(listOf(mapOf("email" to email, "primary" to true, "verified" to true))))
            }
        }
    }

    private suspend fun ApplicationCall.respondJson(json: String) =
        respondText(json, ContentType.Application.Json)
}

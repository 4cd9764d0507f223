package net.pelravo.agent.ui

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.gson.gson
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.http.content.CompressedFileType
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing

import net.pelravo.agent.AGENT_VERSION
import net.pelravo.agent.feature.responders.logs.LogReader
import net.pelravo.agent.feature.responders.logs.LogsRequest

suspend fun AgentManager.startUiServer(port: Int = 8977) {
    val server = embeddedServer(Netty, port) {
        install(CORS) {
            allowSameOrigin = true
            allowHeader(HttpHeaders.ContentType)
            allowMethod(HttpMethod.Get)
            allowMethod(HttpMethod.Post)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Delete)
            allowMethod(HttpMethod.Options)
        }

        install(ContentNegotiation) { gson() }

        routing {
            route("/api/agents") {
                get { call.respond(agents()) }
                post { call.respond(newAgent(call.receive())) }

                route("/{id}") {
                    post("/start") { call.respond(start(call.idParam())) }

                    post("/stop") { call.respond(stop(call.idParam())) }

                    delete { call.respond(delete(call.idParam())) }

                    put { call.respond(update(call.idParam(), call.receive())) }

                    route("/approvals") {
                        get("/pending") { call.respond(pendingApprovals(call.idParam())) }
                        get("/approved") { call.respond(approvedApprovals(call.idParam())) }
                        post("/{approvalId}/approve") { call.respond(approve(call.idParam(), call.approvalIdParam())) }
                        post("/{approvalId}/reject") { call.respond(reject(call.idParam(), call.approvalIdParam())) }
                    }
                }
            }

            get("/api/version") {
                call.respond(mapOf("version" to AGENT_VERSION))
            }

            // Logs API
            post("/api/logs") {
                val reader = LogReader()
                val request = call.receive<LogsRequest>()
                val response = reader.readLogs(request)
                call.respond(response)
            }

            // Static web UI
            staticResources("/assets", "web/assets")
            staticResources("/", "web") {
                default("index.html")
                preCompressed(CompressedFileType.GZIP)
            }

            // SPA fallback for client-side routing
            get("/{...}") {
                val uri = call.request.uri
                if (uri.startsWith("/api")) {
                    // Unmatched API paths get a 404 instead of the index page
                    call.respond(HttpStatusCode.NotFound)
                    return@get
                }

                // Avoid hijacking requests that look like static files
                if (uri.contains(".") && !uri.endsWith(".html")) {
                    call.respond(HttpStatusCode.NotFound)
                    return@get
                }

                val stream = this::class.java.classLoader.getResourceAsStream("web/index.html")
                if (stream != null) {
                    val bytes = stream.readBytes()
                    call.respondBytes(bytes, ContentType.Text.Html)
                } else {
                    call.respondText("Web UI not found. Please build the frontend.", ContentType.Text.Plain)
                }
            }
        }
    }

    server.startSuspend(true)
}

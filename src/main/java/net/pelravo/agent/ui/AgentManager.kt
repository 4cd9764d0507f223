/*
 * Runs an embedded Netty server that exposes a JSON API for managing agents and serves the bundled
 * web UI. Routes under /api/agents pass the path id to AgentManager operations. The approval
 * routes go on to the agent's approval manager. Static assets come from the classpath, and any
 * other GET that looks like a client-side route gets index.html. The private helpers at the end
 * read path parameters and turn a missing agent instance into an empty list or false.
 */
package net.pelravo.agent.ui

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.gson.gson
import io.ktor.server.application.ApplicationCall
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

import kotlinx.coroutines.flow.first
import net.pelravo.agent.AGENT_VERSION
import net.pelravo.agent.ApprovalDto
import net.pelravo.agent.feature.responders.logs.LogReader
import net.pelravo.agent.feature.responders.logs.LogsRequest
import net.pelravo.agent.web.AgentManager
import net.pelravo.approval.ApprovalManager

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

        // Gson handles both the call.receive bodies and the call.respond results, so request and
        // response types must be Gson-serializable.
        install(ContentNegotiation) { gson() }

        routing {
            route("/api/agents") {
                get { call.respond(getAgentStatuses()) }
                // The type that call.receive deserializes is inferred from importConfig's
                // parameter.
                post { call.respond(importConfig(call.receive())) }

                route("/{id}") {
                    post("/start") { call.respond(startAgent(call.idParam())) }

                    post("/stop") { call.respond(stopAgent(call.idParam())) }

                    delete { call.respond(deleteAgent(call.idParam())) }

                    put { call.respond(updateAgent(call.idParam(), call.receive())) }

                    route("/approvals") {
                        get("/pending") { call.respond(pendingApprovals(call.idParam())) }
                        get("/approved") { call.respond(approvedApprovals(call.idParam())) }
                        // Both approvalId and the agent id come from the path. The result is false
                        // when the agent has no instance.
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
                // A new LogReader is created for every request, so no reader state carries over
                // between calls.
                val reader = LogReader()
                val request = call.receive<LogsRequest>()
                val response = reader.readLogs(request)
                call.respond(response)
            }

            // Static web UI
            staticResources("/assets", "web/assets")
            // A request for a directory gets index.html. With preCompressed, a .gz sibling
            // resource is served when the client accepts gzip.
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

                // The page is read from the classpath on every fallback request rather than
                // cached.
                val stream = this::class.java.classLoader.getResourceAsStream("web/index.html")
                if (stream != null) {
                    val bytes = stream.use { it.readBytes() }
                    call.respondBytes(bytes, ContentType.Text.Html)
                } else {
                    call.respondText("Web UI not found. Please build the frontend.", ContentType.Text.Plain)
                }
            }
        }
    }

    // Passing true makes startSuspend wait, so this function does not return until the server
    // stops.
    server.startSuspend(true)
}

/**
 * The !! never fires in practice, because callers sit under the {id} route, which always binds id.
 */
private fun ApplicationCall.idParam() = parameters["id"]!!

private fun ApplicationCall.approvalIdParam() = parameters["approvalId"]!!

/**
 * The approvals of a running agent; a stopped agent has none to show or decide.
 */
private fun AgentManager.approvalManager(id: String): ApprovalManager? =
    getAgents().find { it.id == id }?.agentInstance?.approvalManager

/**
 * first() takes the flow's current list once. With no approval manager, the null chain becomes an
 * empty list.
 */
private suspend fun AgentManager.pendingApprovals(id: String) =
    approvalManager(id)?.waitingQueries?.first().orEmpty().map { ApprovalDto(it.id, it.query) }

private suspend fun AgentManager.approvedApprovals(id: String) =
    approvalManager(id)?.approvedQueries?.first().orEmpty().map { ApprovalDto(it.id, it.query) }

private fun AgentManager.approve(id: String, approvalId: String) = approvalManager(id)?.approve(approvalId) ?: false

/**
 * Rejecting calls disapprove and yields false when no approval manager exists.
 */
private fun AgentManager.reject(id: String, approvalId: String) = approvalManager(id)?.disapprove(approvalId) ?: false

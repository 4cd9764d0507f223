/*
 * Runs a small HTTP approval service on Netty. Its JSON routes list the pending and approved
 * queries held by ApprovalManager and approve or reject one query by id, and it also serves a web
 * page from bundled resources. All query state lives in the manager, and these routes only read or
 * change it.
 */
package net.pelravo.agent

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.gson.gson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.flow.first
import net.pelravo.approval.ApprovalManager
import net.pelravo.model.TurquoiseAgentConfig
import javax.inject.Inject

class Approver @Inject constructor(
    private val config: TurquoiseAgentConfig,
    private val approvalManager: ApprovalManager,
) {
    suspend fun run() {
        embeddedServer(Netty, module = { setup(this) }).startSuspend()
    }

    private fun setup(application: Application) {
        application.install(ContentNegotiation) {
            // Gson lets call.respond serialize AllQueriesResponse and its lists to JSON.
            gson()
        }
        application.routing {
            get("/api/queries") {
                // first() reads one current value from each flow instead of collecting updates, so
                // each request returns a snapshot.
                val pending = approvalManager.waitingQueries.first().map {
                    ApprovalDto(id = it.id, query = it.query)
                }
                val approved = approvalManager.approvedQueries.first().map {
                    ApprovalDto(it.id, it.query)
                }
                call.respond(AllQueriesResponse(pending, approved))
            }
            post("/api/approve/{id}") {
                val id = call.parameters["id"]
                // A missing id gets 400, and the return keeps approve from being called.
                if (id == null) {
                    call.respond(HttpStatusCode.BadRequest)
                    return@post
                }
                // OK is sent once approve returns; this route does not check that the id exists.
                approvalManager.approve(id)
                call.respond(HttpStatusCode.OK)
            }
            post("/api/reject/{id}") {
                val id = call.parameters["id"]
                if (id == null) {
                    call.respond(HttpStatusCode.BadRequest)
                    return@post
                }
                approvalManager.disapprove(id)
                call.respond(HttpStatusCode.OK)
            }
            staticResources("/", "web") {
                // Requests for the root path are answered with approver.html from the web
                // resources.
                default("approver.html")
            }
        }
    }
}

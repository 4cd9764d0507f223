/*
 * Handles "approval" events. The body is parsed as an ApprovalRequest and its email is checked
 * against the config's approver list; the id then goes to ApprovalManager.approve or disapprove,
 * and that result is sent back as done.
 */
package net.pelravo.agent.feature.responders.approval

import javax.inject.Inject
import net.pelravo.agent.feature.responders.Responder
import net.pelravo.agent.feature.responders.UuidObject
import net.pelravo.agent.model.TnpMessage
import net.pelravo.approval.ApprovalManager
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.gson

/**
 * Approves or rejects a waiting query for an approver whose email is in githubApproverList.
 */
class ApprovalResponder @Inject constructor(
    private val approvalManager: ApprovalManager,
    private val config: TurquoiseAgentConfig,
) : Responder<ApprovalResponder.ApprovalResponse> {
    override val eventName = "approval"

    override suspend fun respond(message: TnpMessage): ApprovalResponse? {
        // A message without a body gives null, so Agent sends no reply.
        val request = gson.fromJson(message.body ?: return null, ApprovalRequest::class.java)
        // An exact string match; an email not on the list gets done=false without the manager
        // being called.
        if (request.email !in config.githubApproverList) {
            return ApprovalResponse(false)
        }
        // done carries whatever the manager returns for this id.
        val done = if (request.approve) approvalManager.approve(request.id) else approvalManager.disapprove(request.id)
        return ApprovalResponse(done)
    }

    /** approve false rejects the query. */
    data class ApprovalRequest(val id: String, val approve: Boolean, val email: String) : UuidObject()

    /**
     * The Agent fills in uuid from the request before sending this reply.
     */
    data class ApprovalResponse(val done: Boolean) : UuidObject()
}

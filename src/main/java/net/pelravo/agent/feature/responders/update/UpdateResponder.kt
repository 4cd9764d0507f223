package net.pelravo.agent.feature.responders.update

import javax.inject.Inject
import net.pelravo.agent.AGENT_VERSION
import net.pelravo.agent.feature.responders.Responder
import net.pelravo.agent.feature.responders.UuidObject
import net.pelravo.agent.model.TnpMessage

/**
 * Tells the server this agent's version, so that it can tell an agent that is out of date.
 */
class UpdateResponder @Inject constructor() : Responder<UpdateResponder.UpdateResponse> {
    override val eventName = "update"

    /**
     * The same constant is sent at login, so both always report one version.
     */
    override suspend fun respond(message: TnpMessage) = UpdateResponse(AGENT_VERSION)

    data class UpdateResponse(val version: String) : UuidObject()
}

package net.pelravo.agent.feature.responders

import net.pelravo.agent.model.TnpMessage

/**
 * Answers the server's messages whose event is eventName; a null answer sends nothing back.
 */
interface Responder<T : UuidObject> {
    /**
     * Must be unique across responders, or Agent routes the event to only one of them.
     */
    val eventName: String

    suspend fun respond(message: TnpMessage): T?
}

package net.pelravo.agent.feature.responders

/**
 * Requests and replies carry the uuid of the request, so the server can match a reply to it.
 */
open class UuidObject {
    /**
     * Agent sets this on the reply from the request body after respond returns.
     */
    var uuid: String? = null
}

package net.pelravo.agent.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * One message between the agent and the Turquoise server; a WebSocket frame carries one, as JSON
 * text.
 */
data class TnpMessage(
    val event: String,
    val args: JsonObject? = null,
    val body: JsonElement? = null,
)

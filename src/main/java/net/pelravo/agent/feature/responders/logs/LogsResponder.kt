/*
 * Handles "logs" events: the optional JSON body is parsed into a LogsRequest, which LogReader
 * turns into the reply.
 */
package net.pelravo.agent.feature.responders.logs

import javax.inject.Inject

import net.pelravo.agent.feature.responders.Responder
import net.pelravo.agent.model.TnpMessage
import net.pelravo.util.gson
import net.pelravo.util.logger

class LogsResponder @Inject constructor(
    private val logReader: LogReader,
) : Responder<LogsResponse> {

    override val eventName = "logs"

    override suspend fun respond(message: TnpMessage): LogsResponse? {
        // A null body falls back to a LogsRequest built from its defaults.
        val request = if (message.body != null) gson.fromJson(message.body, LogsRequest::class.java)
        else LogsRequest()

        // Only whether a cursor is present gets logged, not the cursor's value.
        logger.info { "Received logs request: cursor=${request.cursor != null}, level=${request.level}, keyword=${request.keyword}" }
        return logReader.readLogs(request)
    }
}

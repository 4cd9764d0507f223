/*
 * Answers "stats" events with a fresh StatsProvider snapshot, whatever the message holds.
 */
package net.pelravo.agent.feature.responders.stats

import javax.inject.Inject
import net.pelravo.agent.device.StatsProvider
import net.pelravo.agent.feature.responders.Responder
import net.pelravo.agent.model.TnpMessage

class StatsResponder @Inject constructor(
    private val statsProvider: StatsProvider,
) : Responder<StatsResponse> {
    override val eventName = "stats"

    /**
     * Never returns null, so every stats request gets a reply.
     */
    override suspend fun respond(message: TnpMessage) = statsProvider.stats()
}

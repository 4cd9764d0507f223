package net.pelravo.agent.feature.notifiers

import net.pelravo.agent.util.TurquoiseWebSocketSession

/**
 * Pushes messages of its own on a logged-in session, for as long as that session lives.
 */
interface Notifier {
    /**
     * Must return without blocking, since Agent calls it from its frame-reading loop.
     */
    fun start(session: TurquoiseWebSocketSession)
}

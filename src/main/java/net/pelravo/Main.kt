package net.pelravo

import net.pelravo.agent.ui.startUiServer
import net.pelravo.agent.web.AgentManager
import net.pelravo.config.AgentConfigPath
import net.pelravo.config.ConfigModule

/**
 * Starts the agent manager and its web UI; an optional first argument names a config file that
 * runs as a legacy agent.
 */
suspend fun main(args: Array<String>) {
    // Only the first argument is read; any further arguments are ignored.
    val manager = AgentManager()
    args.firstOrNull()?.let { manager.addLegacyConfig(ConfigModule().provideConfig(AgentConfigPath(it))) }
    // Suspends here for as long as the web server runs.
    manager.startUiServer()
}

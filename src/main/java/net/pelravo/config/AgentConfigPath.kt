package net.pelravo.config

/**
 * Path of the agent's JSON config file, as given on the command line.
 */
data class AgentConfigPath(val value: String)

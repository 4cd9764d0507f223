package net.pelravo.model

/**
 * One agent's settings, read by Gson from the JSON config. Every parameter has a default, so Gson
 * uses the no-argument constructor and keeps the defaults of the members a file leaves out.
 */
data class TurquoiseAgentConfig(
    val environment: Environment = Environment(),
    val license: License = License(),
    val database: Database? = null,
    val notification: Notification? = null,
    val githubApproverList: List<String> = emptyList(),
    val githubApiAddress: String = "https://api.github.com",
) {
    /** address is the Turquoise server's WebSocket URL, e.g. wss://host/agent. */
    data class Environment(val address: String = "")

    /**
     * username, together with environment.address, names the approvals file. Two agents sharing
     * both would share one file.
     */
    data class License(val username: String = "", val password: String = "")

    /** JDBC connection of the customer's database. */
    data class Database(val url: String = "", val user: String = "", val password: String = "")

    /** Table of SQL report notifications, checked every period seconds. */
    data class Notification(val table: String? = null, val period: Long = 60)
}

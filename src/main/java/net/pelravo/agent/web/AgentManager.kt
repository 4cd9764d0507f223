package net.pelravo.agent.web

import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.pelravo.agent.Agent
import net.pelravo.agent.di.DaggerAgentComponent
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.gson
import net.pelravo.util.logger

class AgentManager {
	data class AgentEntry(
		val config: TurquoiseAgentConfig,
		@Transient var job: Job? = null,
		@Transient var agentInstance: Agent? = null,
		val id: String = UUID.randomUUID().toString(),
		val source: String = "imported" // "imported" or "legacy"; only imported entries are persisted
	)

	data class AgentStatus(
		val id: String,
		val config: TurquoiseAgentConfig,
		val status: String,
		val duplicateOf: String? = null,
		val source: String
	)

	/**
	 * SupervisorJob keeps one agent's failure from cancelling the other agents in this scope.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	private val agents = ConcurrentHashMap<String, AgentEntry>()
	private val persistenceFile = File("agents.json")

	init {
		loadPersistedConfigs()
	}

	private fun loadPersistedConfigs() {
		if (persistenceFile.exists()) {
			try {
				// TypeToken carries the List element type, which is erased at runtime, so Gson can
				// build AgentEntry objects.
				val type = object : TypeToken<List<AgentEntry>>() {}.type
				val loaded: List<AgentEntry> = gson.fromJson(persistenceFile.readText(), type)
				loaded.forEach {
					agents[it.id] = it
					// Auto-start persisted agents
					try {
						// A username/address conflict throws here and is only logged; the entry
						// stays registered but stopped.
						startAgent(it.id)
					} catch (e: Exception) {
						logger.error(e) { "Failed to auto-start agent ${it.id}" }
					}
				}
			} catch (e: Exception) {
				logger.error(e) { "Failed to load agents.json" }
			}
		}
	}

	private fun savePersistedConfigs() {
		try {
			// Legacy entries are kept in memory only and are never persisted.
			val toSave = agents.values.filter { it.source == "imported" }
			synchronized(persistenceFile) {
				persistenceFile.writeText(gson.toJson(toSave))
			}
		} catch (e: Exception) {
			logger.error(e) { "Failed to save agents.json" }
		}
	}

	fun importConfig(config: TurquoiseAgentConfig) {
		// An identical config is ignored without error, so importing twice adds one entry.
		if (agents.values.none { it.config == config }) {
			val entry = AgentEntry(config, source = "imported")
			agents[entry.id] = entry
			savePersistedConfigs()
			try {
				startAgent(entry.id)
			} catch (e: Exception) {
				logger.error(e) { "Failed to start imported agent ${entry.id}" }
			}
		}
	}

	fun addLegacyConfig(config: TurquoiseAgentConfig) {
		if (agents.values.none { it.config == config }) {
			val entry = AgentEntry(config, source = "legacy")
			agents[entry.id] = entry
			try {
				startAgent(entry.id)
			} catch (e: Exception) {
				logger.error(e) { "Failed to start legacy agent ${entry.id}" }
			}
		}
	}

	fun getAgentStatuses(): List<AgentStatus> {
		return agents.values.map { entry ->
			val statusStr = entry.agentInstance?.connectionState?.name ?: "STOPPED"
			// Only stopped entries get duplicateOf: the id of a running entry with the same
			// environment address and username, which is what blocks this one from starting.
			val duplicateOf = if (statusStr == "STOPPED") {
				agents.values.find { other ->
					other.id != entry.id &&
						(other.agentInstance?.connectionState?.name ?: "STOPPED") != "STOPPED" &&
						other.config.environment.address == entry.config.environment.address &&
						other.config.license.username == entry.config.license.username
				}?.id
			} else {
				null
			}
			AgentStatus(
				id = entry.id,
				config = entry.config,
				status = statusStr,
				duplicateOf = duplicateOf,
				source = entry.source
			)
		}
	}

	fun getAgents(): List<AgentEntry> = agents.values.toList()

	fun startAgent(id: String) {
		val entry = agents[id] ?: return
		// Start is a no-op while the job is active; a finished or cancelled job allows a restart.
		if (entry.job?.isActive == true) return // Already running

		val config = entry.config

		// Dedup check: prevent two agents with the same username in the same environment.
		val conflicting = agents.values.firstOrNull { other ->
			other.id != id &&
				other.job?.isActive == true &&
				other.config.environment.address == config.environment.address &&
				other.config.license.username == config.license.username
		}
		if (conflicting != null) {
			throw IllegalStateException(
				"Another agent with username '${config.license.username}' on environment '${config.environment.address}' is already running."
			)
		}

		logger.info { "Starting agent $id" }
		// Errors inside the coroutine are logged, not thrown to the caller; once it ends,
		// agentInstance is null and the status reads STOPPED, unless a newer start has set its own.
		entry.job = scope.launch {
			var agent: Agent? = null
			try {
				val component = DaggerAgentComponent.factory().create(entry.config)
				agent = component.agent()
				entry.agentInstance = agent
				agent.run()
			} catch (e: CancellationException) {
				// Let cancellation propagate without logging it as a failure
				throw e
			} catch (e: Exception) {
				logger.error(e) { "Agent $id failed" }
			} finally {
				if (entry.agentInstance === agent) entry.agentInstance = null
			}
		}
	}

	fun stopAgent(id: String) {
		val entry = agents[id] ?: return
		entry.job?.cancel()
		entry.job = null
		// agentInstance is cleared in the finally block of the coroutine — not here
		logger.info { "Stopped agent $id" }
	}

	fun deleteAgent(id: String) {
		stopAgent(id)
		agents.remove(id)
		savePersistedConfigs()
	}

	fun updateAgent(id: String, config: TurquoiseAgentConfig) {
		val oldEntry = agents[id] ?: return
		stopAgent(id)
		// copy keeps id and source; job is null here because stopAgent just cleared it, so the
		// startAgent call below launches anew, and the stopped agent's instance is not kept.
		agents[id] = oldEntry.copy(config = config, agentInstance = null)
		savePersistedConfigs()
		startAgent(id)
	}
}

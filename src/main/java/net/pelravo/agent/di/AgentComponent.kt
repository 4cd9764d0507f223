/*
 * Builds one Agent per config: the factory binds the config into the graph, and agent returns the
 * Agent wired with it.
 */
package net.pelravo.agent.di

import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import net.pelravo.agent.Agent
import net.pelravo.agent.di.modules.DeviceModule
import net.pelravo.approval.ApprovalDatabaseModule
import net.pelravo.model.TurquoiseAgentConfig

/**
 * One agent's object graph; DaggerAgentComponent is its generated implementation.
 */
@Singleton
@Component(modules = [DeviceModule::class, ApprovalDatabaseModule::class])
interface AgentComponent {
    /**
     * Singleton-scoped bindings such as StatsProvider and ApprovalDatabase are shared only within
     * one component, so each config gets its own.
     */
    fun agent(): Agent

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance config: TurquoiseAgentConfig): AgentComponent
    }
}

/*
 * Reads the JSON file at the injected path and parses it with gson into the agent config that
 * Dagger supplies.
 */
package net.pelravo.config

import dagger.Module
import dagger.Provides
import java.io.File
import javax.inject.Singleton
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.gson

@Module
class ConfigModule {
    /**
     * Singleton scope means the file is read once per component.
     */
    @Singleton
    @Provides
    fun provideConfig(agentConfigPath: AgentConfigPath): TurquoiseAgentConfig {
        val json = File(agentConfigPath.value).readText()
        return gson.fromJson(json, TurquoiseAgentConfig::class.java)
    }
}

/*
 * Tells the agent graph how to build its device services. The two CryptoEngine bindings are told
 * apart by @Named, so a consumer asks for "Delphi" or "Default".
 */
package net.pelravo.agent.di.modules

import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton
import net.pelravo.agent.device.CryptoEngine
import net.pelravo.agent.device.DatabaseEngine
import net.pelravo.agent.device.DefaultCryptoEngine
import net.pelravo.agent.device.DelphiCryptoEngine
import net.pelravo.agent.device.StatsProvider
import net.pelravo.model.TurquoiseAgentConfig

@Module
class DeviceModule {
    /**
     * Unscoped, so each injection gets a new DatabaseEngine. A null config.database surfaces only
     * when a statement runs.
     */
    @Provides
    fun provideDbEngine(config: TurquoiseAgentConfig): DatabaseEngine = DatabaseEngine(config.database)

    /**
     * A consumer must use the qualifier "Delphi" to get this engine.
     */
    @Provides
    @Named("Delphi")
    @Suppress("UNUSED_PARAMETER")
    fun provideDelphiCryptoEngine(config: TurquoiseAgentConfig): CryptoEngine = DelphiCryptoEngine()

    @Provides
    @Named("Default")
    fun provideDefaultCryptoEngine(): CryptoEngine = DefaultCryptoEngine()

    /**
     * One StatsProvider, and with it one MXBean, is shared by the whole component.
     */
    @Singleton
    @Provides
    fun provideStatsProvider(): StatsProvider = StatsProvider()
}

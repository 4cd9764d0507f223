/*
 * A Factory that builds a TurquoiseSqlReportsNotifier from a DatabaseEngine and the config, both
 * fetched from their providers at each get. The static create and newInstance methods let a
 * component make the factory or build the notifier directly.
 */
package net.pelravo.agent.feature.notifiers.turquoiseSqlReports;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.agent.device.DatabaseEngine;
import net.pelravo.model.TurquoiseAgentConfig;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TurquoiseSqlReportsNotifier_Factory implements Factory<TurquoiseSqlReportsNotifier> {
  // DatabaseEngine is unscoped, so every get of this factory gives the notifier its own engine.
  private final Provider<DatabaseEngine> dbEngineProvider;

  private final Provider<TurquoiseAgentConfig> configProvider;

  private TurquoiseSqlReportsNotifier_Factory(Provider<DatabaseEngine> dbEngineProvider, Provider<TurquoiseAgentConfig> configProvider) {
    this.dbEngineProvider = dbEngineProvider;
    this.configProvider = configProvider;
  }

  @Override
  public TurquoiseSqlReportsNotifier get() {
    // Both providers are asked on each call, and a new notifier is built each time; nothing is
    // cached here.
    return newInstance(dbEngineProvider.get(), configProvider.get());
  }

  public static TurquoiseSqlReportsNotifier_Factory create(Provider<DatabaseEngine> dbEngineProvider, Provider<TurquoiseAgentConfig> configProvider) {
    return new TurquoiseSqlReportsNotifier_Factory(dbEngineProvider, configProvider);
  }

  public static TurquoiseSqlReportsNotifier newInstance(DatabaseEngine dbEngine, TurquoiseAgentConfig config) {
    // Passes the engine first and the config second, in the order the constructor declares them.
    return new TurquoiseSqlReportsNotifier(dbEngine, config);
  }
}

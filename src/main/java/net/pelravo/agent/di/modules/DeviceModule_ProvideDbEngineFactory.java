/*
 * A Factory that builds a DatabaseEngine: get takes the current config from its provider and
 * passes it to DeviceModule.provideDbEngine. The static create and provideDbEngine methods let a
 * component make the factory or call the provision directly.
 */
package net.pelravo.agent.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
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
public final class DeviceModule_ProvideDbEngineFactory implements Factory<DatabaseEngine> {
  private final DeviceModule module;

  // Read on every get, so each engine is built from whatever config the provider returns at that
  // moment.
  private final Provider<TurquoiseAgentConfig> configProvider;

  private DeviceModule_ProvideDbEngineFactory(DeviceModule module, Provider<TurquoiseAgentConfig> configProvider) {
    this.module = module;
    this.configProvider = configProvider;
  }

  @Override
  public DatabaseEngine get() {
    // Nothing is cached; each get builds a new engine, as the unscoped binding requires.
    return provideDbEngine(module, configProvider.get());
  }

  public static DeviceModule_ProvideDbEngineFactory create(DeviceModule module, Provider<TurquoiseAgentConfig> configProvider) {
    return new DeviceModule_ProvideDbEngineFactory(module, configProvider);
  }

  public static DatabaseEngine provideDbEngine(DeviceModule instance, TurquoiseAgentConfig config) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null from this
    // @Provides method.
    return Preconditions.checkNotNullFromProvides(instance.provideDbEngine(config));
  }
}

/*
 * A Factory for the "Delphi" CryptoEngine. get fetches the config from its provider and hands it
 * to DeviceModule.provideDelphiCryptoEngine, and the static methods allow direct creation or
 * provision. The QualifierMetadata records the @Named qualifier that keeps this binding apart from
 * the default engine.
 */
package net.pelravo.agent.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.agent.device.CryptoEngine;
import net.pelravo.model.TurquoiseAgentConfig;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceModule_ProvideDelphiCryptoEngineFactory implements Factory<CryptoEngine> {
  private final DeviceModule module;

  // Kept because the module method declares a config parameter, even though DelphiCryptoEngine is
  // built without it.
  private final Provider<TurquoiseAgentConfig> configProvider;

  private DeviceModule_ProvideDelphiCryptoEngineFactory(DeviceModule module, Provider<TurquoiseAgentConfig> configProvider) {
    this.module = module;
    this.configProvider = configProvider;
  }

  @Override
  public CryptoEngine get() {
    // configProvider.get runs on every call, and each call returns a new engine.
    return provideDelphiCryptoEngine(module, configProvider.get());
  }

  public static DeviceModule_ProvideDelphiCryptoEngineFactory create(DeviceModule module, Provider<TurquoiseAgentConfig> configProvider) {
    return new DeviceModule_ProvideDelphiCryptoEngineFactory(module, configProvider);
  }

  public static CryptoEngine provideDelphiCryptoEngine(DeviceModule instance, TurquoiseAgentConfig config) {
    // Throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideDelphiCryptoEngine(config));
  }
}

/*
 * A Factory for the "Default" CryptoEngine that calls DeviceModule.provideDefaultCryptoEngine with
 * no other inputs. The static methods let a component create the factory or call the provision
 * without an instance.
 */
package net.pelravo.agent.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.agent.device.CryptoEngine;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceModule_ProvideDefaultCryptoEngineFactory implements Factory<CryptoEngine> {
  private final DeviceModule module;

  private DeviceModule_ProvideDefaultCryptoEngineFactory(DeviceModule module) {
    this.module = module;
  }

  @Override
  public CryptoEngine get() {
    // Each get returns a new engine, because nothing here caches it.
    return provideDefaultCryptoEngine(module);
  }

  public static DeviceModule_ProvideDefaultCryptoEngineFactory create(DeviceModule module) {
    return new DeviceModule_ProvideDefaultCryptoEngineFactory(module);
  }

  public static CryptoEngine provideDefaultCryptoEngine(DeviceModule instance) {
    // Throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideDefaultCryptoEngine());
  }
}

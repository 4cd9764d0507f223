/*
 * A Factory for StatsProvider that calls DeviceModule.provideStatsProvider.
 */
package net.pelravo.agent.di.modules;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.agent.device.StatsProvider;

/**
 * ScopeMetadata records the Singleton scope; get itself does not cache, so one shared instance
 * depends on the component holding on to it.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceModule_ProvideStatsProviderFactory implements Factory<StatsProvider> {
  private final DeviceModule module;

  private DeviceModule_ProvideStatsProviderFactory(DeviceModule module) {
    this.module = module;
  }

  @Override
  public StatsProvider get() {
    // Calls the module every time, making a new StatsProvider and MXBean lookup on each call.
    return provideStatsProvider(module);
  }

  public static DeviceModule_ProvideStatsProviderFactory create(DeviceModule module) {
    return new DeviceModule_ProvideStatsProviderFactory(module);
  }

  public static StatsProvider provideStatsProvider(DeviceModule instance) {
    // Throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideStatsProvider());
  }
}

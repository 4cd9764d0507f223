/*
 * A Factory that builds a StatsResponder around the StatsProvider from its provider.
 */
package net.pelravo.agent.feature.responders.stats;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.agent.device.StatsProvider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class StatsResponder_Factory implements Factory<StatsResponder> {
  private final Provider<StatsProvider> statsProviderProvider;

  private StatsResponder_Factory(Provider<StatsProvider> statsProviderProvider) {
    this.statsProviderProvider = statsProviderProvider;
  }

  @Override
  public StatsResponder get() {
    // Each call builds a new responder; whether the StatsProvider is shared depends on that
    // provider.
    return newInstance(statsProviderProvider.get());
  }

  public static StatsResponder_Factory create(Provider<StatsProvider> statsProviderProvider) {
    return new StatsResponder_Factory(statsProviderProvider);
  }

  public static StatsResponder newInstance(StatsProvider statsProvider) {
    // The static form lets a component build the responder directly, without a factory instance.
    return new StatsResponder(statsProvider);
  }
}

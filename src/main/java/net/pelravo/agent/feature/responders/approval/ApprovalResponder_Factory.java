/*
 * A Factory that builds an ApprovalResponder from the ApprovalManager and the config, both fetched
 * from their providers at each get. The static methods allow creating the factory or building the
 * responder directly.
 */
package net.pelravo.agent.feature.responders.approval;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.approval.ApprovalManager;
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
public final class ApprovalResponder_Factory implements Factory<ApprovalResponder> {
  // Whether each get sees the same manager depends on that binding's scope, not on this factory.
  private final Provider<ApprovalManager> approvalManagerProvider;

  private final Provider<TurquoiseAgentConfig> configProvider;

  private ApprovalResponder_Factory(Provider<ApprovalManager> approvalManagerProvider, Provider<TurquoiseAgentConfig> configProvider) {
    this.approvalManagerProvider = approvalManagerProvider;
    this.configProvider = configProvider;
  }

  @Override
  public ApprovalResponder get() {
    // A new responder is built on every call; nothing is cached.
    return newInstance(approvalManagerProvider.get(), configProvider.get());
  }

  public static ApprovalResponder_Factory create(Provider<ApprovalManager> approvalManagerProvider, Provider<TurquoiseAgentConfig> configProvider) {
    return new ApprovalResponder_Factory(approvalManagerProvider, configProvider);
  }

  public static ApprovalResponder newInstance(ApprovalManager approvalManager, TurquoiseAgentConfig config) {
    // Passes the manager first and the config second, in the constructor's order.
    return new ApprovalResponder(approvalManager, config);
  }
}

/*
 * Builds Approver objects for Dagger injection: get takes a TurquoiseAgentConfig and an
 * ApprovalManager from the two stored providers and hands them to newInstance. The constructor is
 * private, so create is the only way to obtain a factory.
 */
package net.pelravo.agent;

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
    "rawtypes"
})
public final class Approver_Factory implements Factory<Approver> {
  private final Provider<TurquoiseAgentConfig> configProvider;

  private final Provider<ApprovalManager> approvalManagerProvider;

  private Approver_Factory(Provider<TurquoiseAgentConfig> configProvider,
      Provider<ApprovalManager> approvalManagerProvider) {
    this.configProvider = configProvider;
    this.approvalManagerProvider = approvalManagerProvider;
  }

  @Override
  public Approver get() {
    // Both providers are queried again on every call, so any sharing of instances depends on how
    // those providers are scoped.
    return newInstance(configProvider.get(), approvalManagerProvider.get());
  }

  public static Approver_Factory create(Provider<TurquoiseAgentConfig> configProvider,
      Provider<ApprovalManager> approvalManagerProvider) {
    return new Approver_Factory(configProvider, approvalManagerProvider);
  }

  // Builds an Approver directly from dependencies already in hand, without providers.
  public static Approver newInstance(TurquoiseAgentConfig config, ApprovalManager approvalManager) {
    return new Approver(config, approvalManager);
  }
}

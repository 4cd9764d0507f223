/*
 * Dagger factory for ApprovalManager: create stores a provider of ApprovalDatabase, and each get
 * call takes a database from that provider and hands it to newInstance, which calls the
 * constructor directly.
 */
package net.pelravo.approval;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.approval.db.ApprovalDatabase;

/**
 * The Singleton scope is only recorded here; get itself caches nothing, so each call builds a new
 * ApprovalManager.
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
public final class ApprovalManager_Factory implements Factory<ApprovalManager> {
  private final Provider<ApprovalDatabase> approvalDatabaseProvider;

  private ApprovalManager_Factory(Provider<ApprovalDatabase> approvalDatabaseProvider) {
    this.approvalDatabaseProvider = approvalDatabaseProvider;
  }

  @Override
  public ApprovalManager get() {
    return newInstance(approvalDatabaseProvider.get());
  }

  public static ApprovalManager_Factory create(Provider<ApprovalDatabase> approvalDatabaseProvider) {
    return new ApprovalManager_Factory(approvalDatabaseProvider);
  }

  public static ApprovalManager newInstance(ApprovalDatabase approvalDatabase) {
    return new ApprovalManager(approvalDatabase);
  }
}

/*
 * A Factory that builds the ApprovalDatabase by passing the config from its provider to
 * ApprovalDatabaseModule.provideApprovalDatabase. The static create and provideApprovalDatabase
 * methods let a component make the factory or call the provision directly.
 */
package net.pelravo.approval;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.approval.db.ApprovalDatabase;
import net.pelravo.model.TurquoiseAgentConfig;

/**
 * ScopeMetadata records the Singleton scope; get itself does not cache its result.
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
public final class ApprovalDatabaseModule_ProvideApprovalDatabaseFactory implements Factory<ApprovalDatabase> {
  private final ApprovalDatabaseModule module;

  // The config supplies the username and server address that name the database file.
  private final Provider<TurquoiseAgentConfig> configProvider;

  private ApprovalDatabaseModule_ProvideApprovalDatabaseFactory(ApprovalDatabaseModule module, Provider<TurquoiseAgentConfig> configProvider) {
    this.module = module;
    this.configProvider = configProvider;
  }

  @Override
  public ApprovalDatabase get() {
    // Each call runs the module method again, which creates the approvals directory if needed and
    // opens a new ApprovalDatabase on the same file.
    return provideApprovalDatabase(module, configProvider.get());
  }

  public static ApprovalDatabaseModule_ProvideApprovalDatabaseFactory create(ApprovalDatabaseModule module, Provider<TurquoiseAgentConfig> configProvider) {
    return new ApprovalDatabaseModule_ProvideApprovalDatabaseFactory(module, configProvider);
  }

  public static ApprovalDatabase provideApprovalDatabase(ApprovalDatabaseModule instance, TurquoiseAgentConfig config) {
    // Throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideApprovalDatabase(config));
  }
}

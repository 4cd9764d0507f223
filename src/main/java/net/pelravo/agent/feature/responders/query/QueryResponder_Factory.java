/*
 * A Factory that builds a QueryResponder from five providers: the database engine, the Delphi and
 * default crypto engines, the approval manager and the config. On each get it asks every provider
 * for an instance and passes them to the constructor in that order. QualifierMetadata records that
 * the two CryptoEngine inputs are told apart by @Named. The static create and newInstance methods
 * let a component make the factory or build the responder directly.
 */
package net.pelravo.agent.feature.responders.query;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.agent.device.DatabaseEngine;
import net.pelravo.agent.device.CryptoEngine;
import net.pelravo.approval.ApprovalManager;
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
public final class QueryResponder_Factory implements Factory<QueryResponder> {
  private final Provider<DatabaseEngine> dbEngineProvider;

  // Supplies the CryptoEngine bound under "Delphi"; it is a different binding from the default one
  // below, though both share a type.
  private final Provider<CryptoEngine> delphiCryptoEngineProvider;

  private final Provider<CryptoEngine> defaultCryptoEngineProvider;

  private final Provider<ApprovalManager> approvalManagerProvider;

  private final Provider<TurquoiseAgentConfig> configProvider;

  // The two CryptoEngine providers share a type, so only their position keeps them apart; swapping
  // the arguments would hand the responder the wrong engine without any error.
  private QueryResponder_Factory(Provider<DatabaseEngine> dbEngineProvider, Provider<CryptoEngine> delphiCryptoEngineProvider, Provider<CryptoEngine> defaultCryptoEngineProvider, Provider<ApprovalManager> approvalManagerProvider, Provider<TurquoiseAgentConfig> configProvider) {
    this.dbEngineProvider = dbEngineProvider;
    this.delphiCryptoEngineProvider = delphiCryptoEngineProvider;
    this.defaultCryptoEngineProvider = defaultCryptoEngineProvider;
    this.approvalManagerProvider = approvalManagerProvider;
    this.configProvider = configProvider;
  }

  @Override
  public QueryResponder get() {
    // DatabaseEngine and both crypto engines are unscoped, so each responder built here gets new
    // instances of them.
    return newInstance(dbEngineProvider.get(), delphiCryptoEngineProvider.get(), defaultCryptoEngineProvider.get(), approvalManagerProvider.get(), configProvider.get());
  }

  public static QueryResponder_Factory create(Provider<DatabaseEngine> dbEngineProvider, Provider<CryptoEngine> delphiCryptoEngineProvider, Provider<CryptoEngine> defaultCryptoEngineProvider, Provider<ApprovalManager> approvalManagerProvider, Provider<TurquoiseAgentConfig> configProvider) {
    return new QueryResponder_Factory(dbEngineProvider, delphiCryptoEngineProvider, defaultCryptoEngineProvider, approvalManagerProvider, configProvider);
  }

  public static QueryResponder newInstance(DatabaseEngine dbEngine, CryptoEngine delphiCryptoEngine, CryptoEngine defaultCryptoEngine, ApprovalManager approvalManager, TurquoiseAgentConfig config) {
    // The argument order must follow QueryResponder's constructor, with the Delphi engine before
    // the default one.
    return new QueryResponder(dbEngine, delphiCryptoEngine, defaultCryptoEngine, approvalManager, config);
  }
}

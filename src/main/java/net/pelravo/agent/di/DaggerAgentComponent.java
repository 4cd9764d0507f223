/*
 * Wires the agent's object graph with Dagger and hands out the Agent. factory returns a Factory
 * whose create rejects a null config, makes new module instances and builds an AgentComponentImpl.
 * That constructor runs initialize, which chains per-type providers so that each one is built from
 * providers assigned before it. The first call to agent resolves the graph, and later calls return
 * the same Agent.
 */
package net.pelravo.agent.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import net.pelravo.agent.Agent;
import net.pelravo.agent.Agent_Factory;
import net.pelravo.agent.device.CryptoEngine;
import net.pelravo.agent.device.DatabaseEngine;
import net.pelravo.agent.device.StatsProvider;
import net.pelravo.agent.di.modules.DeviceModule;
import net.pelravo.agent.di.modules.DeviceModule_ProvideDbEngineFactory;
import net.pelravo.agent.di.modules.DeviceModule_ProvideDefaultCryptoEngineFactory;
import net.pelravo.agent.di.modules.DeviceModule_ProvideDelphiCryptoEngineFactory;
import net.pelravo.agent.di.modules.DeviceModule_ProvideStatsProviderFactory;
import net.pelravo.agent.feature.notifiers.turquoiseSqlReports.TurquoiseSqlReportsNotifier;
import net.pelravo.agent.feature.notifiers.turquoiseSqlReports.TurquoiseSqlReportsNotifier_Factory;
import net.pelravo.agent.feature.responders.approval.ApprovalResponder;
import net.pelravo.agent.feature.responders.approval.ApprovalResponder_Factory;
import net.pelravo.agent.feature.responders.logs.LogReader_Factory;
import net.pelravo.agent.feature.responders.logs.LogsResponder;
import net.pelravo.agent.feature.responders.logs.LogsResponder_Factory;
import net.pelravo.agent.feature.responders.query.QueryResponder;
import net.pelravo.agent.feature.responders.query.QueryResponder_Factory;
import net.pelravo.agent.feature.responders.stats.StatsResponder;
import net.pelravo.agent.feature.responders.stats.StatsResponder_Factory;
import net.pelravo.agent.feature.responders.update.UpdateResponder_Factory;
import net.pelravo.approval.ApprovalDatabaseModule;
import net.pelravo.approval.ApprovalDatabaseModule_ProvideApprovalDatabaseFactory;
import net.pelravo.approval.ApprovalManager;
import net.pelravo.approval.ApprovalManager_Factory;
import net.pelravo.approval.db.ApprovalDatabase;
import net.pelravo.model.TurquoiseAgentConfig;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerAgentComponent {
  private DaggerAgentComponent() {
  }

  public static AgentComponent.Factory factory() {
    return new Factory();
  }

  private static final class Factory implements AgentComponent.Factory {
    @Override
    public AgentComponent create(TurquoiseAgentConfig config) {
      // A null config fails here with a NullPointerException, before any module or provider is
      // created.
      Preconditions.checkNotNull(config);
      // Each create call gets its own modules and providers, so two components built from the same
      // config share no cached objects, such as the ApprovalDatabase.
      return new AgentComponentImpl(new DeviceModule(), new ApprovalDatabaseModule(), config);
    }
  }

  private static final class AgentComponentImpl implements AgentComponent {
    private final AgentComponentImpl agentComponentImpl = this;

    Provider<TurquoiseAgentConfig> configProvider;

    Provider<StatsProvider> provideStatsProvider;

    Provider<StatsResponder> statsResponderProvider;

    Provider<DatabaseEngine> provideDbEngineProvider;

    Provider<CryptoEngine> provideDelphiCryptoEngineProvider;

    Provider<CryptoEngine> provideDefaultCryptoEngineProvider;

    Provider<ApprovalDatabase> provideApprovalDatabaseProvider;

    Provider<ApprovalManager> approvalManagerProvider;

    Provider<QueryResponder> queryResponderProvider;

    Provider<ApprovalResponder> approvalResponderProvider;

    Provider<TurquoiseSqlReportsNotifier> turquoiseSqlReportsNotifierProvider;

    Provider<LogsResponder> logsResponderProvider;

    Provider<Agent> agentProvider;

    AgentComponentImpl(DeviceModule deviceModuleParam,
        ApprovalDatabaseModule approvalDatabaseModuleParam,
        TurquoiseAgentConfig configParam) {

      initialize(deviceModuleParam, approvalDatabaseModuleParam, configParam);

    }

    /**
     * The order of assignments matters because each factory captures the provider fields as they
     * are at that moment. Moving a line above a field it reads would hand null to that factory.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final DeviceModule deviceModuleParam,
        final ApprovalDatabaseModule approvalDatabaseModuleParam,
        final TurquoiseAgentConfig configParam) {
      // InstanceFactory returns the same config object on every get, so every consumer shares one
      // config.
      this.configProvider = InstanceFactory.create(configParam);
      // DoubleCheck caches the first result, so the stats provider, approval database, approval
      // manager and agent are each built at most once per component. The other providers build a
      // new object on each get.
      this.provideStatsProvider = DoubleCheck.provider(DeviceModule_ProvideStatsProviderFactory.create(deviceModuleParam));
      this.statsResponderProvider = StatsResponder_Factory.create(provideStatsProvider);
      this.provideDbEngineProvider = DeviceModule_ProvideDbEngineFactory.create(deviceModuleParam, configProvider);
      this.provideDelphiCryptoEngineProvider = DeviceModule_ProvideDelphiCryptoEngineFactory.create(deviceModuleParam, configProvider);
      this.provideDefaultCryptoEngineProvider = DeviceModule_ProvideDefaultCryptoEngineFactory.create(deviceModuleParam);
      this.provideApprovalDatabaseProvider = DoubleCheck.provider(ApprovalDatabaseModule_ProvideApprovalDatabaseFactory.create(approvalDatabaseModuleParam, configProvider));
      // The approval manager is cached, so QueryResponder, ApprovalResponder and Agent all receive
      // the same ApprovalManager, backed by the one cached ApprovalDatabase.
      this.approvalManagerProvider = DoubleCheck.provider(ApprovalManager_Factory.create(provideApprovalDatabaseProvider));
      // The query responder receives the database engine and two crypto engine providers: the
      // Delphi one, built from the module and the config, and the default one, built from the
      // module alone.
      this.queryResponderProvider = QueryResponder_Factory.create(provideDbEngineProvider, provideDelphiCryptoEngineProvider, provideDefaultCryptoEngineProvider, approvalManagerProvider, configProvider);
      this.approvalResponderProvider = ApprovalResponder_Factory.create(approvalManagerProvider, configProvider);
      this.turquoiseSqlReportsNotifierProvider = TurquoiseSqlReportsNotifier_Factory.create(provideDbEngineProvider, configProvider);
      // LogReader_Factory.create returns one shared factory, yet each LogsResponder built here
      // still gets a new LogReader.
      this.logsResponderProvider = LogsResponder_Factory.create(LogReader_Factory.create());
      // The update responder factory is created inline because no other provider here uses it. The
      // whole Agent graph is resolved inside this one cached provider.
      this.agentProvider = DoubleCheck.provider(Agent_Factory.create(configProvider, statsResponderProvider, queryResponderProvider, approvalResponderProvider, turquoiseSqlReportsNotifierProvider, UpdateResponder_Factory.create(), logsResponderProvider, approvalManagerProvider));
    }

    @Override
    public Agent agent() {
      return agentProvider.get();
    }
  }
}

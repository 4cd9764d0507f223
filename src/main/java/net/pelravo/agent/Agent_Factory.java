/*
 * Builds Agent objects for Dagger from eight providers, one for each Agent constructor argument.
 * create stores the providers. get asks each provider for a value and passes all eight to
 * newInstance, which calls the Agent constructor. The factory holds no Agent itself, so each get
 * call makes a new Agent. The single instance comes from DaggerAgentComponent, which wraps this
 * factory in a caching provider.
 */
package net.pelravo.agent;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import net.pelravo.agent.feature.notifiers.turquoiseSqlReports.TurquoiseSqlReportsNotifier;
import net.pelravo.agent.feature.responders.approval.ApprovalResponder;
import net.pelravo.agent.feature.responders.logs.LogsResponder;
import net.pelravo.agent.feature.responders.query.QueryResponder;
import net.pelravo.agent.feature.responders.stats.StatsResponder;
import net.pelravo.agent.feature.responders.update.UpdateResponder;
import net.pelravo.approval.ApprovalManager;
import net.pelravo.model.TurquoiseAgentConfig;

/**
 * This factory does not apply the singleton scope recorded here. DaggerAgentComponent does, by
 * wrapping it with DoubleCheck so that get runs at most once per component.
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
public final class Agent_Factory implements Factory<Agent> {
  // Each provider field is set once in the constructor and read on every get. Whether a provider
  // returns a new or a shared object is decided where that provider was built.
  private final Provider<TurquoiseAgentConfig> configProvider;

  private final Provider<StatsResponder> statsResponderProvider;

  private final Provider<QueryResponder> queryResponderProvider;

  private final Provider<ApprovalResponder> approvalResponderProvider;

  private final Provider<TurquoiseSqlReportsNotifier> turquoiseSqlReportsNotifierProvider;

  private final Provider<UpdateResponder> updateResponderProvider;

  private final Provider<LogsResponder> logsResponderProvider;

  private final Provider<ApprovalManager> approvalManagerProvider;

  private Agent_Factory(
      Provider<TurquoiseAgentConfig> configProvider,
      Provider<StatsResponder> statsResponderProvider,
      Provider<QueryResponder> queryResponderProvider,
      Provider<ApprovalResponder> approvalResponderProvider,
      Provider<TurquoiseSqlReportsNotifier> turquoiseSqlReportsNotifierProvider,
      Provider<UpdateResponder> updateResponderProvider,
      Provider<LogsResponder> logsResponderProvider,
      Provider<ApprovalManager> approvalManagerProvider) {
    this.configProvider = configProvider;
    this.statsResponderProvider = statsResponderProvider;
    this.queryResponderProvider = queryResponderProvider;
    this.approvalResponderProvider = approvalResponderProvider;
    this.turquoiseSqlReportsNotifierProvider = turquoiseSqlReportsNotifierProvider;
    this.updateResponderProvider = updateResponderProvider;
    this.logsResponderProvider = logsResponderProvider;
    this.approvalManagerProvider = approvalManagerProvider;
  }

  // Java evaluates arguments left to right, so the config provider is queried first and the
  // approval manager provider last. If any provider throws, construction stops before the Agent
  // constructor runs.
  @Override
  public Agent get() {
    return newInstance(configProvider.get(), statsResponderProvider.get(), queryResponderProvider.get(), approvalResponderProvider.get(), turquoiseSqlReportsNotifierProvider.get(), updateResponderProvider.get(), logsResponderProvider.get(), approvalManagerProvider.get());
  }

  // Public entry point in place of the private constructor. It only stores the providers and
  // resolves none of them, so no dependency is built until get is called.
  public static Agent_Factory create(Provider<TurquoiseAgentConfig> configProvider,
      Provider<StatsResponder> statsResponderProvider,
      Provider<QueryResponder> queryResponderProvider,
      Provider<ApprovalResponder> approvalResponderProvider,
      Provider<TurquoiseSqlReportsNotifier> turquoiseSqlReportsNotifierProvider,
      Provider<UpdateResponder> updateResponderProvider,
      Provider<LogsResponder> logsResponderProvider,
      Provider<ApprovalManager> approvalManagerProvider) {
    return new Agent_Factory(configProvider, statsResponderProvider, queryResponderProvider, approvalResponderProvider, turquoiseSqlReportsNotifierProvider, updateResponderProvider, logsResponderProvider, approvalManagerProvider);
  }

  // Builds an Agent for callers that already hold all eight dependencies, without going through
  // providers. The argument order matches the Agent constructor.
  public static Agent newInstance(TurquoiseAgentConfig config, StatsResponder statsResponder,
      QueryResponder queryResponder, ApprovalResponder approvalResponder,
      TurquoiseSqlReportsNotifier turquoiseSqlReportsNotifier, UpdateResponder updateResponder,
      LogsResponder logsResponder, ApprovalManager approvalManager) {
    return new Agent(config, statsResponder, queryResponder, approvalResponder, turquoiseSqlReportsNotifier, updateResponder, logsResponder, approvalManager);
  }
}

/*
 * Builds LogsResponder objects from a LogReader provider. get asks the provider for a LogReader
 * and passes it to newInstance. Nothing is cached, so every get call makes a new LogsResponder.
 */
package net.pelravo.agent.feature.responders.logs;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LogsResponder_Factory implements Factory<LogsResponder> {
  private final Provider<LogReader> logReaderProvider;

  private LogsResponder_Factory(Provider<LogReader> logReaderProvider) {
    this.logReaderProvider = logReaderProvider;
  }

  @Override
  public LogsResponder get() {
    return newInstance(logReaderProvider.get());
  }

  public static LogsResponder_Factory create(Provider<LogReader> logReaderProvider) {
    return new LogsResponder_Factory(logReaderProvider);
  }

  // Builds a LogsResponder directly for callers that already hold a LogReader, skipping the
  // provider.
  public static LogsResponder newInstance(LogReader logReader) {
    return new LogsResponder(logReader);
  }
}

/*
 * Supplies LogReader objects. create returns one shared factory kept in a nested holder class, and
 * each get builds a new LogReader through newInstance.
 */
package net.pelravo.agent.feature.responders.logs;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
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
public final class LogReader_Factory implements Factory<LogReader> {
  @Override
  public LogReader get() {
    return newInstance();
  }

  public static LogReader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LogReader newInstance() {
    return new LogReader();
  }

  // The JVM initializes this holder class on the first create call, so the shared factory is made
  // on first use and only once.
  private static final class InstanceHolder {
    static final LogReader_Factory INSTANCE = new LogReader_Factory();
  }
}

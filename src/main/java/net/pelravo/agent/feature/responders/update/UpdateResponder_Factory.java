/*
 * A Factory for UpdateResponder, which has no dependencies. Because of that, create returns one
 * shared factory instance.
 */
package net.pelravo.agent.feature.responders.update;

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
public final class UpdateResponder_Factory implements Factory<UpdateResponder> {
  @Override
  public UpdateResponder get() {
    return newInstance();
  }

  public static UpdateResponder_Factory create() {
    // InstanceHolder is loaded the first time create runs, so the shared instance is made lazily
    // and only once.
    return InstanceHolder.INSTANCE;
  }

  public static UpdateResponder newInstance() {
    // Each get still builds a new UpdateResponder.
    return new UpdateResponder();
  }

  private static final class InstanceHolder {
    static final UpdateResponder_Factory INSTANCE = new UpdateResponder_Factory();
  }
}

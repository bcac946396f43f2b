/*
 * Runs a CDI application in Java SE. start() boots a Weld container, eagerly creates each bean
 * whose class carries @Startup, injects this instance's @Inject members and then calls startApp().
 * stop() calls stopApp() and shuts the container down if it is running. Any throwable from start()
 * is stored rather than thrown, so callers must check getError() afterwards.
 */
package com.e2e.stingray.common.cdi;

import javax.enterprise.context.spi.Contextual;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Boots a Weld SE container, creates the @Startup beans, injects this instance and runs the app
 * hooks. An error during start is kept for getError() instead of being thrown.
 */
public abstract class CdiApplication {
  private WeldContainer container;
  private Throwable error;

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void start() {
    try {
      container = new Weld().initialize();
      final BeanManager beanManager = container.getBeanManager();
      for (Bean<?> bean : beanManager.getBeans(Object.class, Any.Literal.INSTANCE)) {
        if (bean.getBeanClass().isAnnotationPresent(Startup.class)) {
          // Asking the bean's scope context for an instance with a fresh creational context makes
          // the container create it now, which runs its @PostConstruct callback.
          beanManager.getContext(bean.getScope()).get((Contextual) bean, beanManager.createCreationalContext(bean));
        }
      }
      final InjectionTarget injectionTarget = beanManager.createInjectionTarget(beanManager.createAnnotatedType(getClass()));
      // Injects into this already-constructed instance, so startApp() can use its @Inject fields.
      injectionTarget.inject(this, beanManager.createCreationalContext(null));
      startApp();
    } catch (Throwable t) {
      error = t;
    }
  }

  public void stop() {
    stopApp();
    if (container != null && container.isRunning()) {
      container.shutdown();
    }
  }

  public Throwable getError() {
    return error;
  }

  public abstract void startApp();

  public abstract void stopApp();
}

package com.e2e.stingray.core.integration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.camel.CamelContext;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a Camel context with the RoutesBuilder beans of the container when the bean is created,
 * and stops it when the container shuts down.
 */
public abstract class AbstractCamelBootStrap {
  private static final Logger logger = LoggerFactory.getLogger(AbstractCamelBootStrap.class);

  @Inject
  private Instance<RoutesBuilder> routes;

  private CamelContext camelContext;

  @PostConstruct
  public void startCamel() {
    camelContext = new DefaultCamelContext();
    try {
      for (RoutesBuilder route : routes) {
        camelContext.addRoutes(route);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not add Camel routes: " + e.getMessage(), e);
    }
    camelContext.start();
    logger.info("Camel context {} started", camelContext.getName());
  }

  @PreDestroy
  public void stopCamel() {
    camelContext.stop();
    logger.info("Camel context {} stopped", camelContext.getName());
  }
}

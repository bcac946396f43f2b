package com.e2e.stingray.service.addon.service.integration;

import com.e2e.stingray.common.cdi.Startup;
import com.e2e.stingray.core.integration.AbstractCamelBootStrap;

import javax.enterprise.context.ApplicationScoped;

/**
 * Creates the Camel bootstrap as one application-scoped bean at startup; the body is empty, so all
 * behaviour is inherited.
 */
@Startup
@ApplicationScoped
public class CamelBootStrap extends AbstractCamelBootStrap {
}

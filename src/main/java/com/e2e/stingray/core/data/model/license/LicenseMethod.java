package com.e2e.stingray.core.data.model.license;

/**
 * DEVICE products are licensed per device up to the license quantity; SERVER products per server.
 */
public enum LicenseMethod {
  DEVICE,
  SERVER
}

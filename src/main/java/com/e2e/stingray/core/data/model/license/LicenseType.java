/*
 * The three kinds of license that License.setType accepts.
 */
package com.e2e.stingray.core.data.model.license;

public enum LicenseType {
  TRIAL,
  SUBSCRIPTION,
  PERPETUAL
}

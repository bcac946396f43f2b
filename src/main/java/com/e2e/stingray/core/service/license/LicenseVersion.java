package com.e2e.stingray.core.service.license;

/**
 * V04 keys are the current (6.x) licenses; the earlier versions are 5.x keys.
 */
public enum LicenseVersion {
  V01,
  V02,
  V03,
  V04
}

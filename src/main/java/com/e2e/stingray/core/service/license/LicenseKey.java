package com.e2e.stingray.core.service.license;

/**
 * A license key as stored in the licenses collection, "&lt;version&gt;-&lt;MAC address&gt;-&lt;serial&gt;",
 * e.g. "V03-00:1A:2B:3C:4D:5E-1234". Only parsed here; nothing is verified.
 */
public class LicenseKey {
  private final LicenseVersion version;
  private final String macAddress;

  private LicenseKey(LicenseVersion version, String macAddress) {
    this.version = version;
    this.macAddress = macAddress;
  }

  public static LicenseKey newInstance(String key) {
    final String[] parts = key.split("-");
    return new LicenseKey(LicenseVersion.valueOf(parts[0]), parts[1]);
  }

  public LicenseVersion getVersion() {
    return version;
  }

  public String getMacAddress() {
    return macAddress;
  }
}

package com.e2e.stingray.core.service.license;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The id a user quotes to request a license of a version for a product on the machine with the
 * given MAC address; the same three values always give the same id.
 */
public class HardwareId {
  private final String hardwareId;

  private HardwareId(String hardwareId) {
    this.hardwareId = hardwareId;
  }

  public static HardwareId newInstance(LicenseVersion version, String productId, String macAddress) {
    final String source = version + ":" + productId + ":" + macAddress.toUpperCase();
    return new HardwareId(UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase());
  }

  public String getHardwareId() {
    return hardwareId;
  }
}

/*
 * Builds a License from a stored BSON document, copying its fields and keeping the ObjectId _id as
 * a hex string.
 */
package com.e2e.stingray.service.addon.service.db;

import com.e2e.stingray.core.data.model.license.License;
import com.e2e.stingray.core.data.model.license.LicenseType;

import java.time.LocalDate;

import org.bson.Document;
import org.bson.types.ObjectId;

public class AddonLicense extends License {
  private final String id;

  public AddonLicense(Document document) {
    this.id = ((ObjectId)document.get("_id")).toHexString();
    setKey(document.getString("key"));
    setProductId(document.getString("productId"));
    // Throws if type names no LicenseType constant or expDate is not an ISO date.
    setType(LicenseType.valueOf(document.getString("type")));
    setExpDate(LocalDate.parse(document.getString("expDate")));
    setQuantity(document.getInteger("quantity"));
  }

  @Override
  public String getId() {
    return id;
  }
}

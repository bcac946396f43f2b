/*
 * Static queries on the licenses, licensedObjects and products collections through DbUtils.
 * getLicenses maps each matching document to an AddonLicense, and isProductLicensed uses it with a
 * productId filter and checks expiry against today.
 */
package com.e2e.stingray.service.addon.service.db;

import com.e2e.stingray.core.data.model.license.License;
import com.e2e.stingray.core.data.model.license.LicenseMethod;
import com.e2e.stingray.core.data.model.product.Product;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.util.DbUtils;
import com.mongodb.client.model.Filters;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

public class LicenseUtils {
  public static List<License> getLicenses(DbConnectionData dbConnectionData, Bson filter) {
    return DbUtils.findAllInCollection(Collections.singletonList(dbConnectionData), "licenses", filter).stream()
        .map(AddonLicense::new).collect(Collectors.toList());
  }

  public static boolean isProductLicensed(DbConnectionData dbConnectionData, String productId) {
    // True if at least one matching license is active; no matching license gives false.
    return getLicenses(dbConnectionData, Filters.eq("productId", productId)).stream()
        .anyMatch(LicenseUtils::isActive);
  }

  public static long getLicensedObjectCount(DbConnectionData dbConnectionData, String licenseId) {
    return DbUtils.getCollectionCount(dbConnectionData, "licensedObjects", Filters.eq("licenseId", licenseId));
  }

  /**
   * Null when the product is not in the products collection.
   */
  public static Product getProduct(DbConnectionData dbConnectionData, String productId) {
    Document product = DbUtils.findInCollection(dbConnectionData, "products", Filters.eq("_id", productId));
    if (product == null) {
      return null;
    }
    // valueOf throws if method names no LicenseMethod constant.
    return new Product(product.getString("_id"), product.getString("name"),
        product.getString("module"), LicenseMethod.valueOf(product.getString("method")), null);
  }

  /**
   * An expiry date of today still counts as active; one of yesterday does not.
   */
  private static boolean isActive(License license) {
    return !license.getExpDate().isBefore(LocalDate.now());
  }
}

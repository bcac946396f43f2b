/*
 * An immutable description of a product: its id, name, module, licensing method and text, all
 * fixed in the constructor.
 */
package com.e2e.stingray.core.data.model.product;

import com.e2e.stingray.core.data.model.license.LicenseMethod;

public class Product {
  private final String id;
  private final String name;
  private final String module;
  private final LicenseMethod method;
  private final String description;

  public Product(String id, String name, String module, LicenseMethod method, String description) {
    this.id = id;
    this.name = name;
    this.module = module;
    this.method = method;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  /**
   * Tells whether the product is licensed per device or per server.
   */
  public LicenseMethod getMethod() {
    return method;
  }
}

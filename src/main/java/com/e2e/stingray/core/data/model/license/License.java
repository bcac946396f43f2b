/*
 * Holds the fields shared by every stored license as plain mutable properties: key, product id,
 * type, expiry date and quantity. Each concrete subclass supplies its own id through getId().
 */
package com.e2e.stingray.core.data.model.license;

import java.time.LocalDate;

/**
 * A license of the licenses collection; the id is the concrete class's.
 */
public abstract class License {
  private String key;
  private String productId;
  private LicenseType type;
  private LocalDate expDate;
  /**
   * Boxed, so it stays null when no quantity is set.
   */
  private Integer quantity;

  public abstract String getId();

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public void setType(LicenseType type) {
    this.type = type;
  }

  public LocalDate getExpDate() {
    return expDate;
  }

  public void setExpDate(LocalDate expDate) {
    this.expDate = expDate;
  }

  public Integer getQuantity() {
    return quantity;
  }

  public void setQuantity(Integer quantity) {
    this.quantity = quantity;
  }
}

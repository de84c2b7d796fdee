// Stand-in for the Play Billing library (see README).
package com.android.billingclient.api;

public class ProductDetails {
  private final String productId;

  ProductDetails(String productId) {
    this.productId = productId;
  }

  public String getProductId() {
    return productId;
  }
}

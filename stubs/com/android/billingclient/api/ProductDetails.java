// Play Billing stand-in (see README).
package com.android.billingclient.api;

public class ProductDetails {
  final String productId;

  ProductDetails(String productId) {
    this.productId = productId;
  }
}

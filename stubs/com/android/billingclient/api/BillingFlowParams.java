// Play Billing stand-in (see README).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
  public static BillingFlowParams newBuilder() {
    return new BillingFlowParams();
  }

  /**
   * Ignores its argument, unlike the library, which keeps it for the flow.
   */
  public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
    return this;
  }

  public BillingFlowParams build() {
    return this;
  }

  public static class ProductDetailsParams {
    public static ProductDetailsParams newBuilder() {
      return new ProductDetailsParams();
    }

    public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
      return this;
    }

    public ProductDetailsParams build() {
      return this;
    }
  }
}

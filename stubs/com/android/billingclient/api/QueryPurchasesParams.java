// Stand-in for the Play Billing library (see README).
package com.android.billingclient.api;

public class QueryPurchasesParams {
  public static QueryPurchasesParams newBuilder() {
    return new QueryPurchasesParams();
  }

  /** The stand-in holds in-app purchases alone. */
  public QueryPurchasesParams setProductType(String productType) {
    return this;
  }

  public QueryPurchasesParams build() {
    return this;
  }
}

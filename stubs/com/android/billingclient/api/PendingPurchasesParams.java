// Play Billing stand-in (see README).
package com.android.billingclient.api;

public class PendingPurchasesParams {
  public static PendingPurchasesParams newBuilder() {
    return new PendingPurchasesParams();
  }

  /**
   * Records nothing, unlike the library, which turns on pending one-time purchases.
   */
  public PendingPurchasesParams enableOneTimeProducts() {
    return this;
  }

  public PendingPurchasesParams build() {
    return this;
  }
}

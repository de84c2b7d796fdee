// Play Billing stand-in (see README).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
  public @interface PurchaseState {
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String productId;
  private final int purchaseState;
  private final String purchaseToken;
  /**
   * Flipped by the stub's acknowledgePurchase; a library Purchase keeps the state it was parsed
   * with.
   */
  boolean acknowledged;

  public Purchase(String productId, int purchaseState, String purchaseToken) {
    this.productId = productId;
    this.purchaseState = purchaseState;
    this.purchaseToken = purchaseToken;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public List<String> getProducts() {
    return Collections.singletonList(productId);
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }
}

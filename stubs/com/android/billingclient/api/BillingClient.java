// Play Billing stand-in (see README).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Connects at once, lists any product asked for, answers every billing flow unpaid. */
public class BillingClient {
  /** What the store holds for this user: none unless a test puts one here. */
  public static final List<Purchase> heldPurchases = new ArrayList<>();
  private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");

  private PurchasesUpdatedListener listener;
  private boolean ready;

  public @interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
  }

  public @interface ProductType {
    String INAPP = "inapp";
  }

  public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryResult);
  }

  public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
  }

  public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
  }

  public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
  }

  public static class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList = new ArrayList<>();

    public List<ProductDetails> getProductDetailsList() {
      return productDetailsList;
    }
  }

  public static BillingClient newBuilder(Context context) {
    return new BillingClient();
  }

  public BillingClient setListener(PurchasesUpdatedListener listener) {
    this.listener = listener;
    return this;
  }

  public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
    return this;
  }

  public BillingClient enableAutoServiceReconnection() {
    return this;
  }

  public BillingClient build() {
    return this;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Reports setup done at once, inside this call; the library connects to Play in the background
   * and reports later.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    ready = true;
    stateListener.onBillingSetupFinished(OK_RESULT);
  }

  /**
   * Lists every product id asked for; the library returns only products the store knows.
   */
  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
    QueryProductDetailsResult result = new QueryProductDetailsResult();
    for (QueryProductDetailsParams.Product product : params.productList) {
      result.productDetailsList.add(new ProductDetails(product.productId));
    }
    responseListener.onProductDetailsResponse(OK_RESULT, result);
  }

  /**
   * Ignores params and reports each flow as USER_CANCELED with null purchases before returning,
   * where the library opens the Play purchase screen.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
    return OK_RESULT;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    responseListener.onQueryPurchasesResponse(OK_RESULT, new ArrayList<>(heldPurchases));
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
    for (Purchase purchase : heldPurchases) {
      if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
    }
    responseListener.onAcknowledgePurchaseResponse(OK_RESULT);
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
    heldPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
    responseListener.onConsumeResponse(OK_RESULT, params.purchaseToken);
  }
}

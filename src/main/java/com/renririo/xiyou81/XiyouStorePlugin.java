/*
 * Connects JavaScript store calls to Google Play Billing for one-time in-app products, or answers
 * at once with success when the billing mode is "direct". The mode comes from BuildConfig when
 * that names play or direct, and otherwise from the app's installer. purchase stores the call,
 * product id and consumable flag in fields, connects lazily, queries product details and launches
 * the billing flow. The outcome arrives later in onPurchasesUpdated, which resolves and clears the
 * stored call. restore lists owned product ids and acknowledges them.
 */
package com.renririo.xiyou81;

import android.content.pm.PackageManager;
import android.os.Build;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "XiyouStore")
public class XiyouStorePlugin extends Plugin implements PurchasesUpdatedListener {
  private BillingClient billingClient;
  /**
   * Call waiting for a purchase result. A new purchase replaces it, and it is cleared by whichever
   * of the failed details query or onPurchasesUpdated handles it first.
   */
  private PluginCall pendingPurchaseCall;
  private String pendingProductId;
  /**
   * True means a bought item is consumed so it can be bought again; false means it is
   * acknowledged. It is reset after onPurchasesUpdated processes a purchase list.
   */
  private boolean pendingConsumable;

  private String getLegacyInstallerPackage(PackageManager pm, String packageName) {
    return pm.getInstallerPackageName(packageName);
  }

  /**
   * BuildConfig ships "auto", which falls through to installer detection. A Play Store install
   * ("com.android.vending") gives "play", while any other installer, a null installer or an
   * exception gives "direct".
   */
  private String resolveBillingMode() {
    if ("play".equals(BuildConfig.BILLING_MODE) || "direct".equals(BuildConfig.BILLING_MODE)) {
      return BuildConfig.BILLING_MODE;
    }
    try {
      PackageManager pm = getContext().getPackageManager();
      // getInstallSourceInfo exists only from API 30 (R), so older devices use
      // getInstallerPackageName through the helper.
      String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? pm.getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName()
        : getLegacyInstallerPackage(pm, getContext().getPackageName());
      return "com.android.vending".equals(installer) ? "play" : "direct";
    } catch (Exception e) {
      return "direct";
    }
  }

  /**
   * Built once and reused. Because this plugin is the listener, every billing-flow result lands in
   * onPurchasesUpdated, and PENDING states are reported for one-time products.
   */
  private BillingClient ensureClient() {
    if (billingClient == null) {
      billingClient = BillingClient.newBuilder(getContext())
        .setListener(this)
        .enablePendingPurchases(
          PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build();
    }
    return billingClient;
  }

  /**
   * Runs onReady at once if the client is connected, otherwise after setup. If setup fails, the
   * call is resolved with ok false and onReady never runs.
   */
  private void withConnectedClient(PluginCall call, Runnable onReady) {
    BillingClient client = ensureClient();
    if (client.isReady()) {
      onReady.run();
      return;
    }
    client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          onReady.run();
        } else {
          JSObject resp = new JSObject();
          resp.put("ok", false);
          resp.put("error", "Play Billing setup failed: " + billingResult.getDebugMessage());
          call.resolve(resp);
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    });
  }

  @PluginMethod
  public void getBillingMode(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("mode", resolveBillingMode());
    call.resolve(ret);
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    String productId = call.getString("productId");
    if (productId == null || productId.isEmpty()) {
      JSObject resp = new JSObject();
      resp.put("ok", false);
      resp.put("error", "Missing productId");
      call.resolve(resp);
      return;
    }
    String mode = resolveBillingMode();
    // Direct mode skips billing entirely and reports success with the requested product id.
    if ("direct".equals(mode)) {
      JSObject resp = new JSObject();
      resp.put("ok", true);
      resp.put("productId", productId);
      call.resolve(resp);
      return;
    }

    // Stored before connecting because the result comes back through onPurchasesUpdated, not
    // through this call.
    pendingPurchaseCall = call;
    pendingProductId = productId;
    // A missing "consumable" option means false.
    Boolean consumable = call.getBoolean("consumable", false);
    pendingConsumable = consumable != null && consumable;

    withConnectedClient(call, () -> {
      List<QueryProductDetailsParams.Product> products = new ArrayList<>();
      products.add(
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(productId)
          .setProductType(BillingClient.ProductType.INAPP)
          .build()
      );
      QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        .setProductList(products)
        .build();

      ensureClient().queryProductDetailsAsync(params, (billingResult, queryResult) -> {
        List<ProductDetails> details = queryResult != null ? queryResult.getProductDetailsList() : null;
        // An empty detail list means Play returned no product for this id as an in-app product.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
          // Takes and clears the stored call, so onPurchasesUpdated later finds nothing to
          // resolve.
          PluginCall pending = pendingPurchaseCall;
          pendingPurchaseCall = null;
          if (pending != null) {
            JSObject resp = new JSObject();
            resp.put("ok", false);
            resp.put("error", "Product not available in Play Store: " + billingResult.getDebugMessage());
            pending.resolve(resp);
          }
          return;
        }

        // Only one product id was queried, so the first details entry is the one launched.
        BillingFlowParams.ProductDetailsParams detailsParams =
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details.get(0))
            .build();
        List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
        paramsList.add(detailsParams);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(paramsList)
          .build();

        if (getActivity() != null) {
          // launchBillingFlow takes the Activity and is posted to the UI thread.
          getActivity().runOnUiThread(() -> ensureClient().launchBillingFlow(getActivity(), flowParams));
        }
      });
    });
  }

  @PluginMethod
  public void restore(PluginCall call) {
    String mode = resolveBillingMode();
    if ("direct".equals(mode)) {
      JSObject resp = new JSObject();
      resp.put("ok", true);
      resp.put("productIds", new JSArray());
      call.resolve(resp);
      return;
    }

    withConnectedClient(call, () -> {
      QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP)
        .build();
      ensureClient().queryPurchasesAsync(params, (billingResult, purchases) -> {
        JSObject resp = new JSObject();
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          resp.put("ok", false);
          resp.put("error", billingResult.getDebugMessage());
          call.resolve(resp);
          return;
        }
        JSArray productIds = new JSArray();
        // Only PURCHASED entries count and pending ones are skipped; every product id of a counted
        // purchase is added.
        for (Purchase purchase : purchases) {
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledgement is not awaited, so the response is sent whatever its outcome.
            acknowledgeIfNeeded(purchase);
            for (String productId : purchase.getProducts()) {
              productIds.put(productId);
            }
          }
        }
        resp.put("ok", true);
        resp.put("productIds", productIds);
        call.resolve(resp);
      });
    });
  }

  /**
   * Purchases already acknowledged are skipped, and the acknowledge result is ignored.
   */
  private void acknowledgeIfNeeded(Purchase purchase) {
    if (purchase.isAcknowledged()) return;
    AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(purchase.getPurchaseToken())
      .build();
    ensureClient().acknowledgePurchase(ack, billingResult -> {
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    PluginCall call = pendingPurchaseCall;
    pendingPurchaseCall = null;
    // Updates with no stored call are dropped.
    if (call == null) return;

    JSObject resp = new JSObject();
    int code = billingResult.getResponseCode();
    if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
      resp.put("ok", false);
      resp.put("cancelled", true);
      call.resolve(resp);
      return;
    }
    if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
      resp.put("ok", false);
      resp.put("error", billingResult.getDebugMessage());
      call.resolve(resp);
      return;
    }

    // Any PURCHASED entry makes the result a success. For example, PURCHASED plus PENDING gives ok
    // true, while only PENDING gives pending true.
    boolean purchased = false;
    boolean pending = false;
    for (Purchase purchase : purchases) {
      int state = purchase.getPurchaseState();
      if (state == Purchase.PurchaseState.PURCHASED) {
        purchased = true;
        // Consumed items can be bought again; the others are acknowledged instead.
        if (pendingConsumable) {
          ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
          ensureClient().consumeAsync(consumeParams, (result, token) -> {
          });
        } else {
          acknowledgeIfNeeded(purchase);
        }
      } else if (state == Purchase.PurchaseState.PENDING) {
        pending = true;
      }
    }
    pendingConsumable = false;
    if (!purchased && pending) {
      resp.put("ok", false);
      resp.put("pending", true);
      resp.put("error", "Purchase pending completion");
      call.resolve(resp);
      return;
    }
    if (!purchased) {
      resp.put("ok", false);
      resp.put("error", "Purchase not completed");
      call.resolve(resp);
      return;
    }
    resp.put("ok", true);
    // Reports the stored product id rather than the ids inside the Purchase objects.
    resp.put("productId", pendingProductId);
    call.resolve(resp);
  }
}

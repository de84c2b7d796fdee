/*
 * Drives MainActivity under Robolectric to check its window and WebView setup, its resume and
 * memory hooks, renderer-crash recovery, and the XiyouStore plugin's answers. Each test starts
 * from launch, which empties the static held-purchase list and builds the activity. Store calls go
 * through send, which posts a bridge message as the page does. They are then read back by answer,
 * which idles the main looper until the bridge evaluates a script naming that call's id. Billing
 * comes from the BillingClient stub, and in these tests billing mode turns to play only after
 * installFromPlayStore.
 */
package com.renririo.xiyou81;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final int BACKGROUND = Color.parseColor("#06090e");
  /**
   * Both scripts call the page function only if it is defined; tests compare the last evaluated
   * script with these exact strings.
   */
  private static final String RESUME_AUDIO = "window.__xiyouResumeAudio && window.__xiyouResumeAudio();";
  private static final String LOW_MEMORY_TRIM = "window.__xiyouLowMemoryTrim && window.__xiyouLowMemoryTrim();";
  private static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK, "");

  /**
   * Main-thread tasks run only when a test idles this looper, which lets tests step through
   * delayed posts one at a time.
   */
  private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private int calls;

  @Before
  public void launch() {
    // heldPurchases is static and outlives each test, so it is emptied before the activity
    // connects to billing.
    BillingClient.heldPurchases.clear();
    PackageInfo webViewPackage = new PackageInfo(); // the host's part
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  /**
   * Lets tests skip escapes: {'mode':'play'} becomes {"mode":"play"}; every apostrophe is swapped,
   * so values cannot hold one.
   */
  private static String json(String singleQuoted) {
    return singleQuoted.replace('\'', '"');
  }

  private void installFromPlayStore() {
    shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
  }

  /** Calls XiyouStore as the web side does. */
  private String send(String method, String options) {
    // Ids run call1, call2 and so on per test instance; options go through json as well, so they
    // are written single-quoted.
    String callbackId = "call" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json(
      "{'callbackId':'" + callbackId + "','pluginId':'XiyouStore','methodName':'" + method + "','options':" + options + "}"));
    return callbackId;
  }

  /** Waits for the answer that the bridge evaluates and returns its data. */
  private String answer(String callbackId) throws Exception {
    // Up to 500 rounds of about 10 ms each, running main-thread tasks every round, so roughly five
    // seconds in all.
    for (int i = 0; i < 500; i++) {
      mainLooper.idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // Only the last evaluated script is checked; data is everything after "data": (7 characters)
      // minus the script's final two characters.
      if (js.contains('"' + callbackId + '"')) return js.substring(js.indexOf("\"data\":") + 7, js.length() - 2);
      Thread.sleep(10);
    }
    throw new AssertionError("No answer to " + callbackId);
  }

  private void assertAnswer(String expected, String method, String options) throws Exception {
    assertEquals(json(expected), answer(send(method, options)));
  }

  /** Starts a purchase and, as its billing flow is about to launch, has the billing library report these purchases. */
  private void assertPurchaseUpdate(String expected, String options, BillingResult result, List<Purchase> purchases) throws Exception {
    String callbackId = send("purchase", options);
    // Sleeps until the plugin has posted work to the main looper; the update below is then
    // delivered before answer idles the looper, ahead of whatever that work reports.
    for (int i = 0; i < 500 && mainLooper.isIdle(); i++) Thread.sleep(10);
    ((XiyouStorePlugin) activity.getBridge().getPlugin("XiyouStore").getInstance()).onPurchasesUpdated(result, purchases);
    assertEquals(json(expected), answer(callbackId));
  }

  @Test
  public void launchesWithStorePluginAndUnifiedAudio() {
    assertNotNull(activity.getBridge().getPlugin("XiyouStore"));
    assertEquals(BACKGROUND, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(BACKGROUND, shadowOf(webView).getBackgroundColor());
    assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    assertFalse(webView.isSoundEffectsEnabled());
    assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
  }

  @Test
  public void resumeReappliesAudioAndResumesAudioNowAndAfter400ms() {
    // Runs out any delayed resume left from launch so it cannot land during the timing checks
    // below.
    mainLooper.idleFor(Duration.ofMillis(400));
    webView.setBackgroundColor(Color.WHITE);
    controller.pause().resume();
    assertEquals(BACKGROUND, shadowOf(webView).getBackgroundColor());
    assertTrue(shadowOf(webView).wasOnResumeCalled());
    assertEquals(RESUME_AUDIO, shadowOf(webView).getLastEvaluatedJavascript());
    mainLooper.idle();
    // Fills the slot so that a later RESUME_AUDIO can only come from the delayed post: absent at
    // 399 ms, present at 400 ms.
    webView.evaluateJavascript("other()", null);
    mainLooper.idleFor(Duration.ofMillis(399));
    assertEquals("other()", shadowOf(webView).getLastEvaluatedJavascript());
    mainLooper.idleFor(Duration.ofMillis(1));
    assertEquals(RESUME_AUDIO, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void lowMemoryTrimRunsFromModerateUp() {
    // Checks only the boundary: one level below moderate evaluates nothing.
    activity.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE - 1);
    assertNotEquals(LOW_MEMORY_TRIM, shadowOf(webView).getLastEvaluatedJavascript());
    activity.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE);
    assertEquals(LOW_MEMORY_TRIM, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void rendererCrashRecreatesActivityWithFreshWebView() {
    // Returning true reports the crash handled; idling runs the recreation, and the new WebView
    // must be another object whose client handles a crash again.
    assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
    mainLooper.idle();
    WebView freshWebView = controller.get().getBridge().getWebView();
    assertNotSame(webView, freshWebView);
    assertTrue(shadowOf(freshWebView).getWebViewClient().onRenderProcessGone(freshWebView, null));
  }

  @Test
  public void billingModeFollowsInstaller() throws Exception {
    assertAnswer("{'mode':'direct'}", "getBillingMode", "{}");
    installFromPlayStore();
    assertAnswer("{'mode':'play'}", "getBillingMode", "{}");
  }

  @Test
  public void purchaseNeedsProductIdAndIsUnpaidInPlayMode() throws Exception {
    assertAnswer("{'ok':false,'error':'Missing productId'}", "purchase", "{'productId':''}");
    assertAnswer("{'ok':true,'productId':'gems'}", "purchase", "{'productId':'gems'}");
    installFromPlayStore();
    // The stub answers the billing flow unpaid, which the plugin reports as cancelled.
    assertAnswer("{'ok':false,'cancelled':true}", "purchase", "{'productId':'gems'}");
  }

  @Test
  public void purchaseUpdateAnswersByOutcome() throws Exception {
    installFromPlayStore();
    String gems = "{'productId':'gems'}";
    assertPurchaseUpdate("{'ok':false,'error':'Service down'}", gems, new BillingResult(6, "Service down"), null);
    assertPurchaseUpdate("{'ok':false,'pending':true,'error':'Purchase pending completion'}", gems, OK,
      singletonList(new Purchase("gems", PENDING, "t1")));
    assertPurchaseUpdate("{'ok':false,'error':'Purchase not completed'}", gems, OK, new ArrayList<>());

    Purchase unlock = new Purchase("gems", PURCHASED, "t2");
    Purchase coins = new Purchase("coins", PURCHASED, "t3");
    // Both purchases are held because the stub acknowledges and consumes only held purchases,
    // matched by token.
    BillingClient.heldPurchases.add(unlock);
    BillingClient.heldPurchases.add(coins);
    assertPurchaseUpdate("{'ok':true,'productId':'gems'}", gems, OK, singletonList(unlock));
    assertTrue(unlock.isAcknowledged());
    assertPurchaseUpdate("{'ok':true,'productId':'coins'}", "{'productId':'coins','consumable':true}", OK, singletonList(coins));
    // Consuming coins removed it from the held list, while the acknowledged gems purchase stays.
    assertEquals(singletonList(unlock), BillingClient.heldPurchases);
  }

  @Test
  public void restoreAnswersPurchasedProductsAndAcknowledgesThem() throws Exception {
    assertAnswer("{'ok':true,'productIds':[]}", "restore", "{}");
    Purchase bought = new Purchase("gems", PURCHASED, "t1");
    BillingClient.heldPurchases.add(bought);
    BillingClient.heldPurchases.add(new Purchase("coins", PENDING, "t2"));
    installFromPlayStore();
    // The pending coins purchase is left out.
    assertAnswer("{'ok':true,'productIds':['gems']}", "restore", "{}");
    assertTrue(bought.isAcknowledged());
  }
}

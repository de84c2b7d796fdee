package com.renririo.xiyou81;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final int BACKGROUND = Color.parseColor("#06090e");
  private static final String RESUME_AUDIO = "window.__xiyouResumeAudio && window.__xiyouResumeAudio();";
  private static final String LOW_MEMORY_TRIM = "window.__xiyouLowMemoryTrim && window.__xiyouLowMemoryTrim();";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;

  /** The host's part: Capacitor checks the installed WebView's version at start. */
  static ActivityController<MainActivity> launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Before
  public void setUp() {
    controller = launch();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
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
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    webView.setBackgroundColor(Color.WHITE);
    controller.pause().resume();
    assertEquals(BACKGROUND, shadowOf(webView).getBackgroundColor());
    assertTrue(shadowOf(webView).wasOnResumeCalled());
    assertEquals(RESUME_AUDIO, shadowOf(webView).getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).idle();
    webView.evaluateJavascript("other()", null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
    assertEquals("other()", shadowOf(webView).getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(RESUME_AUDIO, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void lowMemoryTrimRunsFromModerateUp() {
    activity.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE - 1);
    assertNotEquals(LOW_MEMORY_TRIM, shadowOf(webView).getLastEvaluatedJavascript());
    activity.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE);
    assertEquals(LOW_MEMORY_TRIM, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void rendererCrashRecreatesActivityWithFreshWebView() {
    assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isDestroyed());
    WebView freshWebView = controller.get().getBridge().getWebView();
    assertNotSame(webView, freshWebView);
    assertTrue(shadowOf(freshWebView).getWebViewClient().onRenderProcessGone(freshWebView, null));
  }
}

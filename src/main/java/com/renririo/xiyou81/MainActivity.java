/*
 * Hosts the Capacitor web app and registers the store plugin before the bridge is built. It routes
 * volume keys to the music stream. On both create and resume it reapplies one dark background,
 * mutes view click sounds and lets page media play without a user gesture. On resume it calls the
 * page's resume-audio hook twice, and on memory pressure it calls the page's trim hook. A listener
 * recreates the activity when the WebView renderer process dies.
 */
package com.renririo.xiyou81;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
  /**
   * Lets the renderer listener be added once, even though onCreate and onResume both call
   * attachWebViewRecoveryGuard.
   */
  private boolean renderGuardAttached = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor plugins have to be registered before super.onCreate creates the bridge, or the
    // XiyouStore plugin is not visible to JavaScript.
    registerPlugin(XiyouStorePlugin.class);
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    configureUnifiedAudio();
    attachWebViewRecoveryGuard();
  }

  @Override
  public void onResume() {
    super.onResume();
    configureUnifiedAudio();
    attachWebViewRecoveryGuard();
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) {
      webView.onResume();
      // The guard on the hook makes the script a no-op when the page has not defined
      // window.__xiyouResumeAudio.
      webView.evaluateJavascript("window.__xiyouResumeAudio && window.__xiyouResumeAudio();", null);
      // Repeats the same hook 400 ms later, giving the page a second attempt once the WebView has
      // finished resuming.
      webView.postDelayed(() -> webView.evaluateJavascript("window.__xiyouResumeAudio && window.__xiyouResumeAudio();", null), 400);
    }
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Only TRIM_MEMORY_RUNNING_MODERATE and higher levels reach the page; milder trim levels are
    // ignored.
    if (level >= TRIM_MEMORY_RUNNING_MODERATE) {
      WebView webView = getBridge() != null ? getBridge().getWebView() : null;
      if (webView != null) {
        webView.evaluateJavascript("window.__xiyouLowMemoryTrim && window.__xiyouLowMemoryTrim();", null);
      }
    }
  }

  private void attachWebViewRecoveryGuard() {
    // Returns without setting the flag when the bridge is still null, so a later onResume can
    // still attach the listener.
    if (renderGuardAttached || getBridge() == null) return;
    renderGuardAttached = true;
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Rebuild the activity so a crashed renderer gets a fresh WebView
        runOnUiThread(() -> recreate());
        // Returning true tells the WebView the renderer loss was handled, so the app process is
        // not killed.
        return true;
      }
    });
  }

  /**
   * Safe to repeat on every resume: it paints the window, decor view and WebView with one color,
   * turns off click sounds and clears the gesture requirement for media.
   */
  private void configureUnifiedAudio() {
    int backgroundColor = Color.parseColor("#06090e");
    if (getWindow() != null) {
      getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
      if (getWindow().getDecorView() != null) {
        getWindow().getDecorView().setSoundEffectsEnabled(false);
        getWindow().getDecorView().setBackgroundColor(backgroundColor);
      }
    }
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) {
      webView.setSoundEffectsEnabled(false);
      webView.setBackgroundColor(backgroundColor);
      WebSettings settings = webView.getSettings();
      if (settings != null) settings.setMediaPlaybackRequiresUserGesture(false);
    }
  }
}

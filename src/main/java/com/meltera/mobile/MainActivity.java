/*
 * Hosts a full-screen WebView that loads a stage page and hands audio work to MelteRaMobileBridge.
 * onCreate builds the view tree and configures the WebView, which creates the bridge and exposes
 * it to page scripts. It then picks the start URL from the intent or a default and schedules a
 * permission check on the main-thread handler. The bridge starts only once RECORD_AUDIO is held,
 * either in that delayed check or in the permission result callback. onDestroy cancels pending
 * handler work, stops the bridge and destroys the WebView, in that order.
 */
package com.meltera.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Mobile shell that loads the stage page in a native WebView and exposes
 * the native audio bridge to it.
 */
public class MainActivity extends Activity {
  /**
   * Matched in onRequestPermissionsResult so that only this activity's own request can start the
   * bridge.
   */
  private static final int PERMISSION_REQ_CODE = 2001;
  /**
   * Fallback start URL; its host is also the only host isStageUrl accepts, both for intent URLs
   * and for page permission origins.
   */
  private static final String DEFAULT_STAGE_URL = "https://studio.example/?desktop=1&mobile_native=1";

  private WebView webView;
  private ProgressBar progressBar;
  private MelteRaMobileBridge mobileBridge;
  /**
   * Main-looper handler for the delayed permission check; onDestroy clears it so the check cannot
   * run after teardown.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keeps the display from timing out while this activity is in front.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#090D16"));

    webView = new WebView(this);
    webView.setBackgroundColor(Color.parseColor("#090D16"));
    // The WebView is added before the progress bar, so the bar draws on top of it, centred by its
    // FrameLayout gravity.
    root.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));

    progressBar = new ProgressBar(this);
    FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER
    );
    root.addView(progressBar, pbParams);

    setContentView(root);
    // Must run after the WebView exists and before loadUrl, so the settings, bridge and clients
    // apply to the first page.
    configureWebView();

    String url;
    Intent intent = getIntent();
    // The STAGE_URL extra wins over the intent data URI; each is used only if isStageUrl accepts
    // it, otherwise the default URL loads.
    if (intent != null && isStageUrl(intent.getStringExtra("STAGE_URL"))) {
      url = intent.getStringExtra("STAGE_URL");
    } else if (intent != null && isStageUrl(intent.getDataString())) {
      url = intent.getDataString();
    } else {
      url = DEFAULT_STAGE_URL;
    }
    webView.loadUrl(url);

    // Delayed permission check; the DSP starts only once RECORD_AUDIO is granted.
    mainHandler.postDelayed(new Runnable() {
      @Override public void run() {
        ensureStudioPermissions();
      }
    }, 1200);
  }

  /**
   * True only for a non-null value with an http or https scheme, ignoring case, whose host equals
   * the default URL's host; a value with no host fails because equalsIgnoreCase(null) returns
   * false.
   */
  private static boolean isStageUrl(String value) {
    if (value == null) return false;
    Uri uri = Uri.parse(value);
    String scheme = uri.getScheme();
    return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        && Uri.parse(DEFAULT_STAGE_URL).getHost().equalsIgnoreCase(uri.getHost());
  }

  private void configureWebView() {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    // Page scripts can read the appended marker from the user agent string.
    settings.setUserAgentString(settings.getUserAgentString() + " MelteRaMobile/0.6.20 (VuiToolsDSP/48kHz)");

    // The catch-all keeps a cookie setup failure from stopping the bridge and client setup below.
    try {
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    } catch (Throwable ignored) {}

    mobileBridge = new MelteRaMobileBridge(this, webView);
    // One bridge object is registered under two global names, so scripts calling either name share
    // one engine handle.
    webView.addJavascriptInterface(mobileBridge, "MelteRaMobileAndroid");
    webView.addJavascriptInterface(mobileBridge, "MelteRaMobileNative");

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The bar is hidden after the first finished page and nothing here shows it again.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        // Returning false lets the WebView load http and https itself; every other scheme goes to
        // the system and is reported as handled.
        if ("http".equals(scheme) || "https".equals(scheme)) {
          return false;
        }
        try {
          if ("intent".equals(scheme)) {
            // Parsed intent URIs are marked browsable and stripped of any explicit component and
            // selector, so only activities that accept browsable implicit intents can receive
            // them.
            Intent parsed = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            if (parsed != null) {
              parsed.addCategory(Intent.CATEGORY_BROWSABLE);
              parsed.setComponent(null);
              parsed.setSelector(null);
              startActivity(parsed);
              return true;
            }
          }
          // Reached for other schemes or when parsing yields null; a failure such as no matching
          // activity is swallowed and the load still counts as handled.
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable ignored) {}
        return true;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        // Decided on the UI thread: an origin that passes isStageUrl gets every resource it asked
        // for, and any other origin is denied.
        runOnUiThread(new Runnable() {
          @Override public void run() {
            try {
              if (isStageUrl(String.valueOf(request.getOrigin()))) request.grant(request.getResources());
              else request.deny();
            } catch (Throwable ignored) {}
          }
        });
      }
    });
  }

  /**
   * Adds BLUETOOTH_CONNECT on Android 12 and later, starts the bridge at once if RECORD_AUDIO is
   * already held, and requests the whole list only if any entry is missing.
   */
  private void ensureStudioPermissions() {
    try {
      String[] permissions;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        permissions = new String[] {
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.CAMERA,
          Manifest.permission.MODIFY_AUDIO_SETTINGS,
          Manifest.permission.BLUETOOTH_CONNECT
        };
      } else {
        permissions = new String[] {
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.CAMERA,
          Manifest.permission.MODIFY_AUDIO_SETTINGS
        };
      }

      // Audio is checked on its own because only RECORD_AUDIO gates the bridge; a missing camera
      // or Bluetooth grant triggers a request but does not block start.
      boolean hasAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      boolean all = true;
      for (String permission : permissions) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
          all = false;
          break;
        }
      }

      if (hasAudio && mobileBridge != null) {
        // If audio is held but another permission is missing, start runs here and again from
        // onRequestPermissionsResult; the bridge's pump guard keeps this from adding a second pump
        // loop.
        mobileBridge.start();
      }
      if (!all) {
        requestPermissions(permissions, PERMISSION_REQ_CODE);
      }
    } catch (Throwable ignored) {}
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERMISSION_REQ_CODE) {
      // RECORD_AUDIO is rechecked with checkSelfPermission rather than read from grantResults, so
      // the result does not depend on the order of the requested list.
      boolean hasAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      if (hasAudio && mobileBridge != null) {
        mobileBridge.start();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back walks the WebView history first and leaves the activity only when there is no history
    // left.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Pending callbacks go first so the delayed check cannot restart the bridge after stop, and
    // the bridge stops before the WebView is destroyed so its pump stops posting scripts.
    mainHandler.removeCallbacksAndMessages(null);
    if (mobileBridge != null) {
      mobileBridge.stop();
    }
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
  }
}

/*
 * Records every script passed to evaluateJavascript, in call order, for tests that extract this
 * shadow.
 */
package com.meltera.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the page is handed, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  public final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    // Recording before delegating keeps ShadowWebView's own last-script tracking working as well.
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}

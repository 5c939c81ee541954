/*
 * Robolectric tests that launch MainActivity and inspect its view tree, its WebView's shadow and
 * the shadow activity. The helpers find the WebView and the spinner as the first and second
 * children of the one layout inside android.R.id.content, so every test depends on that child
 * order. The tests cover which URL the intent selects, how the WebViewClient routes links, the
 * spinner and media-permission callbacks, the delayed runtime-permission request and back
 * navigation. Each test launches its own activity, so the tests share no state.
 */
package com.meltera.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup() runs the activity through create, start, postCreate, resume and visible, so the
   * WebView has already been given its first URL when this returns.
   */
  private MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /**
   * Expects the content view to hold a single ViewGroup with a fixed child order: index 0 is the
   * WebView and index 1 is the spinner. Reordering the layout shifts these indices and breaks
   * every test.
   */
  private static View child(MainActivity activity, int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  /**
   * Package-private so that MelteRaMobileBridgeTest and StartApp reach the same WebView the same
   * way.
   */
  static WebView webView(MainActivity activity) {
    return (WebView) child(activity, 0);
  }

  /**
   * Launches a fresh activity for each intent, so each URL choice is judged on its own.
   */
  private String loadedUrl(Intent intent) {
    return shadowOf(webView(launch(intent))).getLastLoadedUrl();
  }

  @Test
  public void loadsStageExtraThenWebDataThenDefault() {
    // Both sources point at studio.example, and the extra is loaded even though it is plain http,
    // so the extra is checked first.
    Intent both = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/data"))
        .putExtra("STAGE_URL", "http://studio.example/stage");
    assertEquals("http://studio.example/stage", loadedUrl(both));

    // A file: extra is passed over and the data URI is loaded with its upper-case host unchanged,
    // so the host check ignores case and the loaded string is not normalised.
    Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse("https://STUDIO.example/data"))
        .putExtra("STAGE_URL", "file:///sdcard/stage.html");
    assertEquals("https://STUDIO.example/data", loadedUrl(data));

    // Neither host is studio.example, so both are refused and the built-in default with its two
    // query flags is loaded.
    Intent elsewhere = new Intent(Intent.ACTION_VIEW, Uri.parse("https://data.example/"))
        .putExtra("STAGE_URL", "https://elsewhere.example/");
    assertEquals("https://studio.example/?desktop=1&mobile_native=1", loadedUrl(elsewhere));
  }

  private static boolean open(MainActivity activity, String url) {
    WebView view = webView(activity);
    WebViewClient client = shadowOf(view).getWebViewClient();
    // Every method of the proxy answers with the parsed URI, so the request stands for getUrl
    // alone. The result is the client's answer, where true means the WebView does not load the
    // link itself.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
        WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> Uri.parse(url));
    return client.shouldOverrideUrlLoading(view, request);
  }

  @Test
  public void webLinksStayAndOtherSchemesLeave() {
    MainActivity activity = launch(new Intent());
    ShadowActivity shadow = shadowOf(activity);
    // False keeps http and https links in the WebView, including an upper-case scheme, and no
    // activity is started.
    assertFalse(open(activity, "http://localhost/a"));
    assertFalse(open(activity, "HTTPS://localhost/b"));
    assertNull(shadow.getNextStartedActivity());

    // The intent: URI becomes a real Intent: its scheme turns into the data scheme and the package
    // is kept. BROWSABLE is added and the named component is dropped, so the launch goes through
    // resolution rather than to that class.
    assertTrue(open(activity, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
        + "component=com.example.scan/.Scan;end"));
    Intent started = shadow.getNextStartedActivity();
    assertEquals("zxing://scan/", started.getDataString());
    assertEquals("com.example.scan", started.getPackage());
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(started.getComponent());

    // Any other scheme is handed to the system as a plain ACTION_VIEW with the URL as data.
    assertTrue(open(activity, "mailto:stage@example.com"));
    started = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("mailto:stage@example.com", started.getDataString());
  }

  @Test
  public void spinnerHidesOnPageFinishedAndStageMediaRequestIsGranted() {
    MainActivity activity = launch(new Intent());
    WebView view = webView(activity);
    // The spinner starts visible, and onPageFinished sets it to GONE rather than INVISIBLE.
    assertEquals(View.VISIBLE, child(activity, 1).getVisibility());
    shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/");
    assertEquals(View.GONE, child(activity, 1).getVisibility());

    String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
    List<String> answers = new ArrayList<>();
    // The same audio-and-video request arrives first from a foreign origin and then from
    // studio.example. The recorded answers show the first denied and the second granted with the
    // full resource array, in that order.
    for (String origin : new String[] {"https://elsewhere.example", "https://studio.example"}) {
      shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return asked; }
        @Override public void grant(String[] resources) { answers.add(String.join(",", resources)); }
        @Override public void deny() { answers.add("denied"); }
      });
    }
    assertEquals(List.of("denied", String.join(",", asked)), answers);
  }

  @Test
  public void asksForStudioPermissionsAfterDelay() {
    MainActivity activity = launch(new Intent());
    // Nothing is requested after 1100 ms, and the request is there after 100 ms more, so the delay
    // lies between 1100 and 1200 ms of main-looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertNull(shadowOf(activity).getLastRequestedPermission());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // 2001 is the code that MelteRaMobileBridgeTest and StartApp pass back to
    // onRequestPermissionsResult. The permission order is checked exactly.
    assertEquals(2001, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.BLUETOOTH_CONNECT},
        request.requestedPermissions);
  }

  @Test
  public void backGoesBackInHistoryElseFinishes() {
    MainActivity activity = launch(new Intent());
    // With history, back calls goBack once and the activity stays. Without history, back finishes
    // the activity.
    shadowOf(webView(activity)).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView(activity)).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}

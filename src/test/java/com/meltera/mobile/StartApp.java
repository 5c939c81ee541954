/*
 * Runs the whole app by hand under Robolectric. It launches MainActivity with an optional stage
 * URL from the stage.url property, lets the delayed permission request fire and grants everything
 * asked. It then sends each non-blank line of the file named by the commands property to the
 * bridge and prints every reply. It ends by printing the last packet script and destroying the
 * activity.
 */
package com.meltera.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric plays Android's host for MainActivity, and this class the user and
 * the stage page. Run it with the README's command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent intent = new Intent();
    String stageUrl = System.getProperty("stage.url", "");
    // An empty property adds no extra, so the activity falls back to its default URL.
    if (!stageUrl.isEmpty()) intent.putExtra("STAGE_URL", stageUrl);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    MainActivity activity = controller.get();
    WebView webView = MainActivityTest.webView(activity);
    System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());

    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // 1200 ms covers the delayed request, which goes out between 1100 and 1200 ms. Without it
    // getLastRequestedPermission is null and the next line throws.
    looper.idleFor(Duration.ofMillis(1200));
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    System.out.println("asked for: " + String.join(", ", asked));
    shadowOf(activity.getApplication()).grantPermissions(asked);
    int[] results = new int[asked.length];
    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
    // Every permission asked for is both granted on the application and reported as granted under
    // 2001, the request's own code.
    activity.onRequestPermissionsResult(2001, asked, results);

    MelteRaMobileBridge bridge =
        (MelteRaMobileBridge) shadowOf(webView).getJavascriptInterface("MelteRaMobileAndroid");
    System.out.println("isNativeDspAvailable: " + bridge.isNativeDspAvailable());
    String commands = System.getProperty("commands", "");
    for (String line : commands.isEmpty() ? List.<String>of() : Files.readAllLines(Paths.get(commands))) {
      if (!line.isBlank()) System.out.println(line + "\n  -> " + bridge.invokeJson(line));
    }
    // As in the packet test, a real sleep plus 45 ms of looper time lets a packet call reach the
    // page before the last script is printed.
    Thread.sleep(100);
    looper.idleFor(Duration.ofMillis(45));
    System.out.println("last packet call: " + shadowOf(webView).getLastEvaluatedJavascript());
    controller.destroy();
  }
}

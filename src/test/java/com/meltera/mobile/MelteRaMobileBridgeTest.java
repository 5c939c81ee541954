/*
 * Robolectric tests for MelteRaMobileBridge, the object the activity registers on its WebView
 * under the name "MelteRaMobileAndroid". Each test gets a freshly set-up activity from the field
 * initialisers and reaches the bridge through the WebView's shadow. It then drives the bridge
 * through its JSON entry points, permission results and ShadowAudioManager device lists. The route
 * helper flattens an audio.getRoute reply into one string, so a whole route is checked in one
 * assert. The packet test casts the WebView's shadow to RecordingWebView, so that shadow must be
 * the one bound to WebView.
 */
package com.meltera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MelteRaMobileBridgeTest {
  private static final String GET_ROUTE = "{\"operation\":\"audio.getRoute\"}";

  /**
   * JUnit creates a new instance for each test, so these initialisers give every test its own
   * activity, bridge and audio shadow.
   */
  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
  private final MainActivity activity = controller.get();
  private final WebView webView = MainActivityTest.webView(activity);
  private final MelteRaMobileBridge bridge =
      (MelteRaMobileBridge) shadowOf(webView).getJavascriptInterface("MelteRaMobileAndroid");
  /**
   * Device lists set on this shadow are what the bridge sees when it picks a route.
   */
  private final ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));

  /**
   * When granting, RECORD_AUDIO is granted on the application first, so a permission check in the
   * result handler agrees with the result array. 0 and -1 are PERMISSION_GRANTED and
   * PERMISSION_DENIED.
   */
  private void answerPermissions(boolean grantAudio) {
    String[] asked = {Manifest.permission.RECORD_AUDIO};
    if (grantAudio) shadowOf(activity.getApplication()).grantPermissions(asked);
    activity.onRequestPermissionsResult(2001, asked, new int[] {grantAudio ? 0 : -1});
  }

  private String route() throws Exception {
    // Field order is output route, input route, input id, output id, duplex flag, for example
    // "usb-dac headset-mic 12 2 true".
    JSONObject result = new JSONObject(bridge.invokeJson(GET_ROUTE)).getJSONObject("result");
    return result.getString("outputRoute") + " " + result.getString("inputRoute") + " "
        + result.getInt("inputDeviceId") + " " + result.getInt("outputDeviceId") + " "
        + result.getBoolean("duplexRunning");
  }

  /**
   * The builder leaves the port handle unset, so an AudioHandle carrying id is written into the
   * hidden mPort field by reflection. The device then reports that id.
   */
  private static AudioDeviceInfo device(int type, int id) throws Exception {
    AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    Object handle = ReflectionHelpers.callConstructor(
        Class.forName("android.media.AudioHandle"), ClassParameter.from(int.class, id));
    Object port = ReflectionHelpers.getField(info, "mPort");
    ReflectionHelpers.setField(port, "mHandle", handle);
    if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) { // input only: the builder leaves it unknown
      ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
    }
    return info;
  }

  @Test
  public void invokeJsonSetsAndGetsRouteAndNamesUnknownOperation() throws Exception {
    // The engine reports itself available right after setup, before any permission answer.
    assertTrue(bridge.isNativeDspAvailable());
    String reply = bridge.invokeJson("{\"operation\":\"audio.setRoute\",\"args\":"
        + "{\"outputRoute\":\"wired-headset\",\"inputRoute\":\"headset-mic\"}}");
    assertTrue(new JSONObject(reply).getBoolean("ok"));
    // A route set by hand keeps device ids at 0 and duplex off. invokeJson and invokeJsonSync give
    // identical replies.
    assertEquals("wired-headset headset-mic 0 0 false", route());
    assertEquals(bridge.invokeJson(GET_ROUTE), bridge.invokeJsonSync(GET_ROUTE));

    // An unknown operation gives ok false, code unknown_operation and a message that names the
    // operation.
    JSONObject error = new JSONObject(bridge.invokeJsonSync("{\"operation\":\"dsp.frobnicate\"}"));
    assertFalse(error.getBoolean("ok"));
    assertEquals("unknown_operation", error.getJSONObject("error").getString("code"));
    assertTrue(error.getJSONObject("error").getString("message").contains("dsp.frobnicate"));
  }

  @Test
  public void postMessageHandsReplyToPage() {
    // The reply appears only after the main looper idles. It is delivered as an onNativeMessage
    // call, guarded by a check that the page object exists, with the reply quoted as a JavaScript
    // string.
    bridge.postMessage(GET_ROUTE);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.__MELTERA_MOBILE_BRIDGE__ && window.__MELTERA_MOBILE_BRIDGE__.onNativeMessage("
        + JSONObject.quote(bridge.invokeJson(GET_ROUTE)) + ");",
        shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void audioPermissionStartsEngineOnPreferredRoute() throws Exception {
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1);
    AudioDeviceInfo usb = device(AudioDeviceInfo.TYPE_USB_DEVICE, 2);
    AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 3);
    AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 4);
    // The outputs are listed out of preference order, so the chosen route comes from device type,
    // not list position.
    audio.setOutputDevices(Arrays.asList(speaker, bluetooth, wired, usb));
    audio.setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 10),
        device(AudioDeviceInfo.TYPE_USB_HEADSET, 12), device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 13)));

    // With permission denied, the route is the speaker-safe fallback with ids 0 and no duplex.
    answerPermissions(false);
    assertEquals("speaker-safe builtin-bottom-mic-48k 0 0 false", route());
    answerPermissions(true);
    // After the grant, duplex starts on the USB output (id 2) and the USB headset input (id 12),
    // preferred over the wired headset (id 13).
    assertEquals("usb-dac headset-mic 12 2 true", route());

    audio.setOutputDevices(Arrays.asList(speaker, bluetooth, wired));
    bridge.syncHardwareAudioRouteAndRestartDuplex();
    // With USB gone, a resync picks the wired output 3 and input 13.
    assertEquals("wired-headset headset-mic 13 3 true", route());

    audio.setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 10)));
    audio.setOutputDevices(Arrays.asList(speaker, bluetooth));
    bridge.syncHardwareAudioRouteAndRestartDuplex();
    // With only the built-in mic left, Bluetooth A2DP output 4 wins over the speaker.
    assertEquals("bluetooth-a2dp builtin-bottom-mic-48k 10 4 true", route());

    audio.setOutputDevices(Arrays.asList(speaker));
    bridge.syncHardwareAudioRouteAndRestartDuplex();
    // With only the speaker, the output id is reported as 0 rather than the speaker's id 1.
    assertEquals("speaker-safe builtin-bottom-mic-48k 10 0 true", route());

    // Adding the device through the shadow notifies registered device callbacks. After idling, the
    // output has moved to usb-dac id 2 with no manual sync.
    audio.addOutputDevice(usb, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("usb-dac headset-mic 10 2 true", route());
  }

  @Test
  public void pumpPushesPrimaryPacketsToPage() throws Exception {
    answerPermissions(true);
    // A real 50 ms sleep followed by 20 ms of main-looper time lets page calls accumulate. The
    // loop only requires that at least two primary packets arrived.
    Thread.sleep(50);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    // Each call carries a sequence number, a timestamp in frames and base64 PCM at 48000 Hz, 2
    // channels and 480 frames per packet.
    Pattern call = Pattern.compile("window.__melteRaMobilePushPacket\\('primary',(\\d+),(\\d+),48000,2,480,'(.+)'\\);");
    int primary = 0;
    for (String script : Shadow.<RecordingWebView>extract(webView).scripts) {
      Matcher m = call.matcher(script);
      if (!m.find()) continue;
      // Sequence numbers count up from 0 with no gaps, and timestamps fall on 480-frame
      // boundaries.
      assertEquals(primary++, Long.parseLong(m.group(1)));
      long timestamp = Long.parseLong(m.group(2));
      assertEquals(0, timestamp % 480);
      ByteBuffer pcm = ByteBuffer.wrap(Base64.getDecoder().decode(m.group(3))).order(ByteOrder.LITTLE_ENDIAN);
      // 480 frames × 2 channels × 4-byte little-endian floats gives 3840 bytes.
      assertEquals(480 * 2 * 4, pcm.remaining());
      for (int i = 0; i < 480; i++) {
        // Both channels carry the same 440 Hz sine at amplitude 0.25, phased by the absolute frame
        // index timestamp + i. For example, frame 0 of the packet stamped 0 is 0.0.
        double expected = 0.25 * Math.sin(2 * Math.PI * 440 * (timestamp + i) / 48000);
        assertEquals(expected, pcm.getFloat(), 1e-5);
        assertEquals(expected, pcm.getFloat(), 1e-5);
      }
    }
    assertTrue(primary >= 2);
  }

  @Test
  public void destroyStopsEngineAndPendingStart() {
    answerPermissions(true);
    // Destroying right after the grant and then running 1200 ms of looper time checks that no
    // pending start revives the engine. Afterwards calls fail with engine_unavailable.
    controller.destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    assertFalse(bridge.isNativeDspAvailable());
    assertTrue(bridge.invokeJson(GET_ROUTE).contains("\"code\":\"engine_unavailable\""));
  }
}

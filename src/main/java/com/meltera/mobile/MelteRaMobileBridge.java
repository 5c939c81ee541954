/*
 * Wraps a native engine handle and exposes it to page scripts. JSON requests pass through
 * invokeJson to the engine; replies come back as return values, or through postMessage as a script
 * call on the main thread. start creates the handle if needed, watches device changes, picks a
 * hardware route, restarts the native duplex and begins a main-thread pump. Every 15 ms the pump
 * pulls up to four PCM packets per role and pushes them into the page as base64. stop ends the
 * pump, unregisters the device callback and destroys the handle.
 */
package com.meltera.mobile;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * Native transport bridge for the WebView.
 *
 * The Java layer forwards JSON commands to the native MobileStudioEngine,
 * pumps returned publish packets into the page, and starts the native
 * audio duplex on the current hardware route.
 */
public final class MelteRaMobileBridge {
  private static final String TAG = "MelteRaMobileBridge";
  /**
   * Set once at class load; false means the JNI library did not load, so no engine is ever created
   * and every entry point returns early.
   */
  private static final boolean NATIVE_AVAILABLE;

  static {
    boolean available = false;
    try {
      System.loadLibrary("vuitools_mobile_jni");
      available = true;
    } catch (Throwable error) {
      Log.w(TAG, "Native 48kHz DSP JNI not loaded on this ABI, falling back to WebAudio: " + error.getMessage());
    }
    NATIVE_AVAILABLE = available;
  }

  private final Context context;
  private final WebView webView;
  private final AudioManager audioManager;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Zero means no engine. It is volatile because bridge methods are called on a WebView background
   * thread while start, stop and the pump run on other threads.
   */
  private volatile long engineHandle = 0L;
  private volatile boolean pumpRunning = false;
  /**
   * Reused interleaved stereo float buffer; 1920 floats hold at most 960 frames, the cap
   * drainRolePackets enforces.
   */
  private final float[] pcmScratch = new float[1920];
  /**
   * Filled by the engine with sequence, timestamp and frame count, in that order.
   */
  private final long[] metaScratch = new long[3];
  /**
   * Four bytes per float in little-endian order, sized to hold a full scratch buffer.
   */
  private final ByteBuffer byteBuffer = ByteBuffer.allocate(pcmScratch.length * 4).order(ByteOrder.LITTLE_ENDIAN);

  /**
   * Any device arrival or removal reselects the route and restarts the duplex; callbacks arrive on
   * the main handler passed at registration.
   */
  private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
      syncHardwareAudioRouteAndRestartDuplex();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
      syncHardwareAudioRouteAndRestartDuplex();
    }
  };

  /**
   * A failed native create leaves the handle at zero, so a later start can try again.
   */
  public MelteRaMobileBridge(Context context, WebView webView) {
    this.context = context;
    this.webView = webView;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (NATIVE_AVAILABLE) {
      try {
        engineHandle = nativeCreate();
      } catch (Throwable error) {
        Log.e(TAG, "Failed to create native MobileStudioEngine", error);
        engineHandle = 0L;
      }
    }
  }

  @JavascriptInterface
  public boolean isNativeDspAvailable() {
    // Reads false after stop zeroes the handle, as well as when the library is missing.
    return NATIVE_AVAILABLE && engineHandle != 0L;
  }

  /**
   * Shares the instance lock with stop and invokeJson, and recreates the handle if stop destroyed
   * it, so the bridge can be started again.
   */
  public synchronized void start() {
    if (!NATIVE_AVAILABLE) return;
    if (engineHandle == 0L) {
      try {
        engineHandle = nativeCreate();
      } catch (Throwable error) {
        Log.e(TAG, "Failed to re-create native MobileStudioEngine", error);
        return;
      }
    }
    try {
      if (audioManager != null) {
        audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
      }

      syncHardwareAudioRouteAndRestartDuplex();
      startWebRtcPublishPump();
    } catch (Throwable error) {
      Log.e(TAG, "Failed to start native 48kHz AAudio studio engine", error);
    }
  }

  public synchronized void stop() {
    // Cleared first so the next pump tick returns without reposting itself.
    pumpRunning = false;
    try {
      if (audioManager != null) {
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
      }
      // The handle is zeroed only after native destroy returns; if either native call throws, it
      // stays set.
      long handle = engineHandle;
      if (NATIVE_AVAILABLE && handle != 0L) {
        nativeStopAudioDuplex(handle);
        nativeDestroy(handle);
        engineHandle = 0L;
      }
    } catch (Throwable ignored) {}
  }

  @JavascriptInterface
  public synchronized String invokeJson(String requestJson) {
    long handle = engineHandle;
    if (!NATIVE_AVAILABLE || handle == 0L) {
      // Fixed error JSON keeps the reply a JSON string even when there is no engine or the native
      // call throws.
      return "{\"ok\":false,\"error\":{\"code\":\"engine_unavailable\",\"message\":\"Engine closed\"}}";
    }
    try {
      return nativeInvokeJson(handle, requestJson);
    } catch (Throwable error) {
      return "{\"ok\":false,\"error\":{\"code\":\"jni_exception\",\"message\":\"JNI invoke failed\"}}";
    }
  }

  @JavascriptInterface
  public String invokeJsonSync(String requestJson) {
    // Alias so scripts can use either method name; it takes invokeJson's lock.
    return invokeJson(requestJson);
  }

  @JavascriptInterface
  public String pickAudioFile() {
    // No native file picker; an empty string means nothing was picked.
    return "";
  }

  @JavascriptInterface
  public void postMessage(String message) {
    // The reply is computed on the calling thread, turned into a JavaScript string literal by
    // JSONObject.quote, and delivered on the main thread; the page gets it only if its global
    // bridge object exists.
    final String response = invokeJson(message);
    final String escaped = JSONObject.quote(response);
    mainHandler.post(new Runnable() {
      @Override public void run() {
        webView.evaluateJavascript("window.__MELTERA_MOBILE_BRIDGE__ && window.__MELTERA_MOBILE_BRIDGE__.onNativeMessage(" + escaped + ");", null);
      }
    });
  }

  public void syncHardwareAudioRouteAndRestartDuplex() {
    long handle = engineHandle;
    if (!NATIVE_AVAILABLE || handle == 0L || audioManager == null) return;
    try {
      // Pick the preferred output (USB, then wired, then Bluetooth) and a matching input,
      // tell the engine the route and restart the duplex on those device ids.
      audioManager.setMode(AudioManager.MODE_NORMAL);
      AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
      int usbOutId = 0, wiredOutId = 0, btOutId = 0;
      int usbInId = 0, wiredInId = 0, internalInId = 0;
      // When several devices share a class, the last one listed wins because each match overwrites
      // the id.
      for (AudioDeviceInfo d : outputs) {
        int t = d.getType();
        if (t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) usbOutId = d.getId();
        else if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET) wiredOutId = d.getId();
        else if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLE_HEADSET) btOutId = d.getId();
      }
      for (AudioDeviceInfo d : inputs) {
        int t = d.getType();
        if (t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) usbInId = d.getId();
        else if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET) wiredInId = d.getId();
        else if (t == AudioDeviceInfo.TYPE_BUILTIN_MIC && internalInId == 0) internalInId = d.getId();
      }
      int outId = 0, inId = 0;
      String route;
      // Output priority is USB, then wired, then Bluetooth, then none. For example, a wired
      // headset with no USB device gives outId = wiredOutId and inId = wiredInId, or the built-in
      // mic if the headset exposes no input.
      if (usbOutId != 0) { outId = usbOutId; inId = usbInId != 0 ? usbInId : internalInId; route = "{\"operation\":\"audio.setRoute\",\"args\":{\"outputRoute\":\"usb-dac\",\"inputRoute\":\"headset-mic\"}}"; }
      else if (wiredOutId != 0) { outId = wiredOutId; inId = wiredInId != 0 ? wiredInId : internalInId; route = "{\"operation\":\"audio.setRoute\",\"args\":{\"outputRoute\":\"wired-headset\",\"inputRoute\":\"headset-mic\"}}"; }
      else if (btOutId != 0) { outId = btOutId; inId = internalInId; route = "{\"operation\":\"audio.setRoute\",\"args\":{\"outputRoute\":\"bluetooth-a2dp\",\"inputRoute\":\"builtin-bottom-mic-48k\"}}"; }
      else { route = "{\"operation\":\"audio.setRoute\",\"args\":{\"outputRoute\":\"speaker-safe\",\"inputRoute\":\"builtin-bottom-mic-48k\"}}"; inId = internalInId; }
      // The reply to the route request is ignored, and the duplex restarts on the chosen ids
      // either way.
      nativeInvokeJson(handle, route);
      nativeStartAudioDuplex(handle, inId, outId);
    } catch (Throwable error) {
      Log.e(TAG, "Failed to sync hardware audio route", error);
    }
  }

  private void startWebRtcPublishPump() {
    // Keeps repeated start calls to a single self-reposting loop on the main thread.
    if (pumpRunning) return;
    pumpRunning = true;
    mainHandler.post(new Runnable() {
      @Override public void run() {
        if (!pumpRunning || engineHandle == 0L) return;
        drainRolePackets(0, "primary");
        drainRolePackets(1, "backing");
        // Reposts after 15 ms until pumpRunning is cleared or the handle becomes zero.
        mainHandler.postDelayed(this, 15L);
      }
    });
  }

  private void drainRolePackets(int role, String roleName) {
    long handle = engineHandle;
    if (handle == 0L) return;
    for (int packet = 0; packet < 4; packet++) {
      int ok;
      try {
        ok = nativePopPublishPacket(handle, role, pcmScratch, metaScratch);
      } catch (Throwable error) {
        return;
      }
      // Any result other than 1 ends draining for this role until the next tick.
      if (ok != 1) return;
      long sequence = metaScratch[0];
      long timestamp = metaScratch[1];
      int frames = (int) metaScratch[2];
      // Frames are stereo pairs, so 960 frames give 1920 samples and 7680 bytes; a count of zero
      // or less, or beyond the scratch size, drops the rest of this tick for the role.
      int samples = frames * 2;
      if (samples <= 0 || samples > pcmScratch.length) return;
      ((Buffer) byteBuffer).clear();
      for (int i = 0; i < samples; i++) byteBuffer.putFloat(pcmScratch[i]);
      // Only the bytes written for this packet are encoded, and NO_WRAP keeps line breaks out of
      // the single-quoted script literal.
      String base64 = Base64.encodeToString(byteBuffer.array(), 0, samples * 4, Base64.NO_WRAP);
      // The sample rate 48000 and the channel count 2 are fixed constants, passed alongside the
      // role name, sequence, timestamp and frame count.
      final String js = "window.__melteRaMobilePushPacket && window.__melteRaMobilePushPacket('"
        + roleName + "'," + sequence + "," + timestamp + ",48000,2," + frames + ",'" + base64 + "');";
      webView.evaluateJavascript(js, null);
    }
  }

  private native long nativeCreate();
  private native void nativeDestroy(long engineHandle);
  private native String nativeInvokeJson(long engineHandle, String requestJson);
  private native int nativeProcessRealtime(long engineHandle, float[] inputPcm, float[] outputPcm, float[] referencePcm, int frames);
  private native int nativePopPublishPacket(long engineHandle, int role, float[] pcmOut, long[] metaOut);
  private native boolean nativeStartAudioDuplex(long engineHandle, int inputDeviceId, int outputDeviceId);
  private native void nativeStopAudioDuplex(long engineHandle);
}

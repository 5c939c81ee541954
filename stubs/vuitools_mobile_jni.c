/*
 * Stand-in for the native engine library vuitools_mobile_jni (MobileStudioEngine with its
 * AAudio duplex), which can't be had here. It keeps the audio route, runs a duplex on a
 * monotonic clock and hands out 10 ms publish packets: the primary role carries a 440 Hz
 * sine as the microphone, the backing role silence, as nothing is loaded to play.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 48000
#define FRAMES 480
#define MAX_WAITING 8
#define ROLES 2

typedef struct {
  char output_route[64];
  char input_route[64];
  int running;
  int input_id, output_id;
  long long started_ns;
  long long next_packet[ROLES];
  long long sequence[ROLES];
} Engine;

static long long now_ns(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (long long) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Copies the string value of "key" in json into out, escapes kept; 0 when there is none. */
static int string_field(const char *json, const char *key, char *out, size_t size) {
  char quoted[64];
  snprintf(quoted, sizeof quoted, "\"%s\"", key);
  const char *p = strstr(json, quoted);
  if (!p) return 0;
  p += strlen(quoted);
  while (*p == ' ' || *p == ':' || *p == '\t' || *p == '\n' || *p == '\r') p++;
  if (*p++ != '"') return 0;
  size_t n = 0;
  while (*p && *p != '"' && n + 2 < size) {
    if (*p == '\\' && p[1]) out[n++] = *p++;
    out[n++] = *p++;
  }
  out[n] = 0;
  return *p == '"';
}

JNIEXPORT jlong JNICALL Java_com_meltera_mobile_MelteRaMobileBridge_nativeCreate(JNIEnv *env, jobject self) {
  Engine *e = calloc(1, sizeof(Engine));
  if (!e) return 0;
  strcpy(e->output_route, "speaker-safe");
  strcpy(e->input_route, "builtin-bottom-mic-48k");
  return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_meltera_mobile_MelteRaMobileBridge_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
  free((Engine *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_com_meltera_mobile_MelteRaMobileBridge_nativeInvokeJson(JNIEnv *env, jobject self, jlong handle, jstring request) {
  Engine *e = (Engine *) (intptr_t) handle;
  const char *json = request ? (*env)->GetStringUTFChars(env, request, NULL) : NULL;
  char operation[128], reply[512];
  if (!json || !string_field(json, "operation", operation, sizeof operation)) {
    snprintf(reply, sizeof reply, "{\"ok\":false,\"error\":{\"code\":\"bad_request\",\"message\":\"No operation\"}}");
  } else if (strcmp(operation, "audio.setRoute") == 0 || strcmp(operation, "audio.getRoute") == 0) {
    if (strcmp(operation, "audio.setRoute") == 0) {
      string_field(json, "outputRoute", e->output_route, sizeof e->output_route);
      string_field(json, "inputRoute", e->input_route, sizeof e->input_route);
    }
    snprintf(reply, sizeof reply,
        "{\"ok\":true,\"result\":{\"outputRoute\":\"%s\",\"inputRoute\":\"%s\",\"duplexRunning\":%s,"
        "\"inputDeviceId\":%d,\"outputDeviceId\":%d}}",
        e->output_route, e->input_route, e->running ? "true" : "false", e->input_id, e->output_id);
  } else {
    snprintf(reply, sizeof reply,
        "{\"ok\":false,\"error\":{\"code\":\"unknown_operation\",\"message\":\"Unknown operation: %s\"}}", operation);
  }
  if (json) (*env)->ReleaseStringUTFChars(env, request, json);
  return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT jboolean JNICALL Java_com_meltera_mobile_MelteRaMobileBridge_nativeStartAudioDuplex(JNIEnv *env, jobject self, jlong handle, jint input_id, jint output_id) {
  Engine *e = (Engine *) (intptr_t) handle;
  e->input_id = input_id;
  e->output_id = output_id;
  e->started_ns = now_ns();
  memset(e->next_packet, 0, sizeof e->next_packet);
  memset(e->sequence, 0, sizeof e->sequence);
  e->running = 1;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_meltera_mobile_MelteRaMobileBridge_nativeStopAudioDuplex(JNIEnv *env, jobject self, jlong handle) {
  ((Engine *) (intptr_t) handle)->running = 0;
}

JNIEXPORT jint JNICALL Java_com_meltera_mobile_MelteRaMobileBridge_nativePopPublishPacket(JNIEnv *env, jobject self, jlong handle, jint role, jfloatArray pcm, jlongArray meta) {
  Engine *e = (Engine *) (intptr_t) handle;
  if (!e->running || role < 0 || role >= ROLES) return 0;
  long long due = (now_ns() - e->started_ns) / 10000000LL;
  if (due - e->next_packet[role] > MAX_WAITING) e->next_packet[role] = due - MAX_WAITING;
  if (e->next_packet[role] >= due) return 0;
  long long first = e->next_packet[role]++ * FRAMES;
  float samples[FRAMES * 2];
  for (int i = 0; i < FRAMES; i++) {
    float v = role == 0 ? (float) (0.25 * sin(2.0 * M_PI * 440.0 * (double) ((first + i) % RATE) / RATE)) : 0.0f;
    samples[2 * i] = samples[2 * i + 1] = v;
  }
  (*env)->SetFloatArrayRegion(env, pcm, 0, FRAMES * 2, samples);
  jlong values[3] = {e->sequence[role]++, first, FRAMES};
  (*env)->SetLongArrayRegion(env, meta, 0, 3, values);
  return 1;
}

/*
 * Engine stand-in: NOT the game engine. It implements every native method of the Java layer,
 * prints one line per call through Java's System.out ("engine: ...") and returns plain defaults.
 * It plays no game and decides nothing. Built by the Maven build into libgear.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...) {
   char buf[1024];
   va_list ap;
   va_start(ap, fmt);
   vsnprintf(buf, sizeof buf, fmt, ap);
   va_end(ap);
   jclass sys = (*env)->FindClass(env, "java/lang/System");
   jobject out = (*env)->GetStaticObjectField(env, sys,
      (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
   jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
   (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, buf));
}

/* Calls a no-argument String method (Sku, Id) of obj into buf. */
static const char *text(JNIEnv *env, jobject obj, const char *method, char *buf, size_t size) {
   jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), method, "()Ljava/lang/String;");
   jstring s = (jstring)(*env)->CallObjectMethod(env, obj, m);
   const char *c = (*env)->GetStringUTFChars(env, s, NULL);
   snprintf(buf, size, "%s", c);
   (*env)->ReleaseStringUTFChars(env, s, c);
   return buf;
}

static void list(JNIEnv *env, const char *what, jobjectArray items, const char *method) {
   char line[900] = "", item[128];
   jsize n = (*env)->GetArrayLength(env, items);
   for (jsize i = 0; i < n; i++) {
      size_t l = strlen(line);
      snprintf(line + l, sizeof line - l, "%s%s", i ? ", " : "",
         text(env, (*env)->GetObjectArrayElement(env, items, i), method, item, sizeof item));
   }
   say(env, "engine: %s %d [%s]", what, (int)n, line);
}

static void utf(JNIEnv *env, const char *fmt, jstring s) {
   const char *c = (*env)->GetStringUTFChars(env, s, NULL);
   say(env, fmt, c);
   (*env)->ReleaseStringUTFChars(env, s, c);
}

/* com.seldera.gear.GameLoop */
JNIEXPORT jboolean JNICALL Java_com_seldera_gear_GameLoop_nativeProcessBack(JNIEnv *env, jobject self) {
   say(env, "engine: back");
   return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeShouldPause(JNIEnv *env, jobject self) {
   say(env, "engine: pause");
}
JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeUpdateTouchData(JNIEnv *env, jobject self, jfloatArray data) {
   char line[900] = "";
   jsize n = (*env)->GetArrayLength(env, data);
   jfloat *f = (*env)->GetFloatArrayElements(env, data, NULL);
   for (jsize i = 0; i + 1 < n; i += 2) {
      size_t l = strlen(line);
      snprintf(line + l, sizeof line - l, " (%.1f,%.1f)", f[i], f[i + 1]);
   }
   (*env)->ReleaseFloatArrayElements(env, data, f, JNI_ABORT);
   say(env, "engine: touch %d%s", (int)(n / 2), line);
}

/* com.seldera.gear.GearAudio and GearActivity */
JNIEXPORT void JNICALL Java_com_seldera_gear_GearAudio_nativeSetupJNI(JNIEnv *env, jobject self) {
   say(env, "engine: audio ready");
}
JNIEXPORT void JNICALL Java_com_seldera_gear_GearActivity_setKillAppOnExit(JNIEnv *env, jclass cls, jboolean b) {
   say(env, "engine: kill app on exit %s", b ? "true" : "false");
}

/* com.seldera.gear.Billing */
JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnCanceled(JNIEnv *env, jobject self) {
   say(env, "engine: canceled");
}
JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnError(JNIEnv *env, jobject self, jstring message) {
   utf(env, "engine: error %s", message);
}
JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnProductsUpdated(JNIEnv *env, jobject self, jobjectArray products) {
   list(env, "products", products, "Sku");
}
JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnPurchased(JNIEnv *env, jobject self, jobject product) {
   char id[128];
   say(env, "engine: purchased %s", text(env, product, "Id", id, sizeof id));
}
JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnPurchasedProductsUpdated(JNIEnv *env, jobject self, jobjectArray products) {
   list(env, "purchased products", products, "Id");
}
JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnReady(JNIEnv *env, jobject self) {
   say(env, "engine: billing ready");
}
JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnRestoreCompleted(JNIEnv *env, jobject self, jint purchased) {
   say(env, "engine: restored %d", (int)purchased);
}

/* com.obvovel.adsystemnative.DLC */
#define DLC(name) JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_DLC_##name
DLC(nativeOnDlcFileUpdateStart)(JNIEnv *env, jobject self, jlong h, jint id, jlong size) {
   say(env, "engine: dlc %d start %lld", (int)id, (long long)size);
}
DLC(nativeOnDlcFileUpdateProgress)(JNIEnv *env, jobject self, jlong h, jint id, jlong loaded, jlong size) {
   say(env, "engine: dlc %d progress %lld/%lld", (int)id, (long long)loaded, (long long)size);
}
DLC(nativeOnDlcFileUpdateCanceled)(JNIEnv *env, jobject self, jlong h, jint id) {
   say(env, "engine: dlc %d canceled", (int)id);
}
DLC(nativeOnDlcFileUpdateComplete)(JNIEnv *env, jobject self, jlong h, jint id, jstring path) {
   char fmt[64];
   snprintf(fmt, sizeof fmt, "engine: dlc %d complete %%s", (int)id);
   utf(env, fmt, path);
}
DLC(nativeOnDlcFileUpdateFailed)(JNIEnv *env, jobject self, jlong h, jint id, jint error) {
   say(env, "engine: dlc %d failed %d", (int)id, (int)error);
}
DLC(nativeOnDlcFileUpdateUpToDate)(JNIEnv *env, jobject self, jlong h, jint id) {
   say(env, "engine: dlc %d up to date", (int)id);
}
DLC(nativeOnDlcListUpdated)(JNIEnv *env, jobject self, jlong h) {
   say(env, "engine: dlc list updated");
}
DLC(nativeOnDlcListLoadedFromCache)(JNIEnv *env, jobject self, jlong h) {
   say(env, "engine: dlc list loaded from cache");
}
DLC(nativeOnDlcIsFileUpToDate)(JNIEnv *env, jobject self, jlong h, jint id, jboolean upToDate) {
   say(env, "engine: dlc %d is up to date %s", (int)id, upToDate ? "true" : "false");
}

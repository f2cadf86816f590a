/*
 * Stand-in for the native library iKVM64 (the natives of RMConnection and RemoteVideo). The real
 * library and the management controller behind it cannot be had: each function here hands its
 * call on to the Java class standin.Device (stubs/java), which plays the device.
 */
#include <jni.h>
#include <stdarg.h>

static jclass device(JNIEnv *e)
{
	return (*e)->FindClass(e, "standin/Device");
}

static void v(JNIEnv *e, const char *n, const char *s, ...)
{
	va_list a;
	jclass c = device(e);
	va_start(a, s);
	(*e)->CallStaticVoidMethodV(e, c, (*e)->GetStaticMethodID(e, c, n, s), a);
	va_end(a);
}

/* f(env, name, signature, args...) returns the Java method's R */
#define FORWARD(f, R, T) static R f(JNIEnv *e, const char *n, const char *s, ...) \
{ \
	va_list a; \
	R r; \
	jclass c = device(e); \
	va_start(a, s); \
	r = (*e)->CallStatic##T##MethodV(e, c, (*e)->GetStaticMethodID(e, c, n, s), a); \
	va_end(a); \
	return r; \
}
FORWARD(i, jint, Int)
FORWARD(z, jboolean, Boolean)

#define RM(R, n, ...) JNIEXPORT R JNICALL Java_tw_com_obterel_ikvm_jni_RMConnection_##n(JNIEnv *e, jclass k, __VA_ARGS__)
#define RV(R, n, ...) JNIEXPORT R JNICALL Java_tw_com_obterel_ikvm_ui_RemoteVideo_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define V0(n) RV(void, n) { v(e, #n, "()V"); }
#define I0(n) RV(jint, n) { return i(e, #n, "()I"); }
#define Z0(n) RV(jboolean, n) { return z(e, #n, "()Z"); }
#define VI(n) RV(void, n, jint a) { v(e, #n, "(I)V", a); }
#define VII(n) RV(void, n, jint a, jint b) { v(e, #n, "(II)V", a, b); }
#define V7(n) RV(void, n, jint a, jint b, jint c, jint d, jint f, jint g, jint h) \
	{ v(e, #n, "(IIIIIII)V", a, b, c, d, f, g, h); }
#define ZS(n) RV(jboolean, n, jstring a) { return z(e, #n, "(Ljava/lang/String;)Z", a); }

RM(void, init, jclass a, jclass b) { v(e, "init", "(Ljava/lang/Class;Ljava/lang/Class;)V", a, b); }
RM(jboolean, keepActive, jobject a) { return z(e, "keepActive", "(Ljava/lang/Object;)Z", a); }
RM(jboolean, checkValidUser, jobject a) { return z(e, "checkValidUser", "(Ljava/lang/Object;)Z", a); }

RV(void, init, jclass c, jobject f, jobject m)
{
	v(e, "init", "(Ljava/lang/Object;Ljava/lang/Class;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V", o, c, f, m);
}
RV(void, mouseAction, jint a, jint b, jint c, jint d) { v(e, "mouseAction", "(IIII)V", a, b, c, d); }
RV(void, setQosParameter, jint a, jint b, jint c) { v(e, "setQosParameter", "(III)V", a, b, c); }
RV(jint, runImage) { return i(e, "runImage", "(Ljava/lang/Object;)I", o); }
RV(jint, getDecodeImage, jint a) { return i(e, "getDecodeImage", "(I)I", a); }
/* static native: o is the class */
RV(void, sendPrivilegeCtrl, jint a, jint b, jbyteArray d) { v(e, "sendPrivilegeCtrl", "(II[B)V", a, b, d); }

V0(destory) V0(setLEDstate) V0(catchLoop) V0(stopCatch) V0(updateImage) V0(resetFPS) V0(refresh)
V0(syncMouse) V0(updateInfo) V0(hotPlug) V0(setPowerOn) V0(setPowerOff) V0(setSoftPowerOff)
V0(setPowerReset) V0(getScreenUILang) V0(sendKeepAliveAck)
I0(getLEDstate) I0(getScreenLevel) I0(getScreenMode) I0(getFPS) I0(getMouseMode)
I0(getPowerStatus) I0(getPlatVer)
Z0(setReplayRecord) Z0(screenRecordingStopCapture) Z0(screenRecordingStop) Z0(screenRecordingUnload)
ZS(screenRecordingStartCapture) ZS(screenRecordingLoad)
VI(doCatch) VI(setMouseMode)
VII(changeScreenInfo) VII(setScreenUILang)
V7(changeLEDstate) V7(keyboardAction)

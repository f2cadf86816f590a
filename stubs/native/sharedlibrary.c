/*
 * Stand-in for the native library SharedLibrary64 (the natives of VirtualStorage). The real
 * library and the virtual media server behind it cannot be had: each function here hands its call
 * on to the Java class standin.Device (stubs/java), which plays the device.
 */
#include <jni.h>
#include <stdarg.h>

static void v(JNIEnv *e, const char *n, const char *s, ...)
{
	va_list a;
	jclass c = (*e)->FindClass(e, "standin/Device");
	va_start(a, s);
	(*e)->CallStaticVoidMethodV(e, c, (*e)->GetStaticMethodID(e, c, n, s), a);
	va_end(a);
}

#define VS(n, ...) JNIEXPORT void JNICALL Java_tw_com_obterel_vstorage_VirtualStorage_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define V0(n) VS(n) { v(e, #n, "()V"); }
#define VII(n) VS(n, jint a, jint b) { v(e, #n, "(II)V", a, b); }

VS(JASWInit, jint a, jint b, jint c) { v(e, "JASWInit", "(Ljava/lang/Object;III)V", o, a, b, c); }
VS(JASetUNamePwdIPPort, jstring a, jstring b, jstring c, jint d)
{
	v(e, "JASetUNamePwdIPPort", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", a, b, c, d);
}
VS(RefreshDevCBContents, jint a, jint b, jobjectArray s)
{
	v(e, "RefreshDevCBContents", "(II[Ljava/lang/String;)V", a, b, s);
}
VS(VUSPlugIn, jint a, jstring p, jint b, jstring s)
{
	v(e, "VUSPlugIn", "(ILjava/lang/String;ILjava/lang/String;)V", a, p, b, s);
}
VII(VUSPlugOut) VII(ChangeCBSelect)
V0(StartDev1Thread) V0(StartDev2Thread) V0(StartDev3Thread) V0(StartShowMsgThread)
V0(StartChangeGUIObjectThread) V0(StartCheckDevExistThread) V0(StartGetDevHealthStatusThread)
V0(ResetLANDisconnect) V0(JThterminate)

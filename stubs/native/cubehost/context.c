/*
 * Stand-in for the cube server's native side of calculator.Context (the server is not part of
 * this project): each native method is forwarded to the static method of host.Calc with the
 * same name and descriptor.
 */
#include <jni.h>

static jmethodID calc(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "host/Calc");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT jint JNICALL Java_com_brinera_essbase_calculator_Context__1runCalcScript(
    JNIEnv *env, jclass context, jbyteArray ctx, jstring calcScript)
{
    jclass cls;
    jmethodID m = calc(env, &cls, "_runCalcScript", "([BLjava/lang/String;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, ctx, calcScript);
}

JNIEXPORT void JNICALL Java_com_brinera_essbase_calculator_Context__1info(
    JNIEnv *env, jclass context, jbyteArray ctx, jstring message)
{
    jclass cls;
    jmethodID m = calc(env, &cls, "_info", "([BLjava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, ctx, message);
}

/*
 * Stand-in for the cube server's native side of com.brinera.essbase.dmf.Connection: each native
 * method is forwarded to the static method of the same name and descriptor in host.Natives
 * (FindClass + GetStaticMethodID + CallStatic...), so that the host's work is done in Java.
 */
#include <jni.h>

static jclass natives(JNIEnv *env)
{
    static jclass cls = NULL;
    if (cls == NULL) {
        jclass local = (*env)->FindClass(env, "host/Natives");
        if (local == NULL)
            return NULL;
        cls = (jclass) (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    return cls;
}

/* Looks the static method up once; the call sites return a zero value when it is missing,
   leaving the pending exception to be thrown on return to Java. */
#define METHOD(name, sig) \
    static jmethodID mid = NULL; \
    jclass cls = natives(env); \
    if (cls != NULL && mid == NULL) \
        mid = (*env)->GetStaticMethodID(env, cls, name, sig); \
    if (cls == NULL || mid == NULL)

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_brinera_essbase_dmf_Connection_##name

NATIVE(jint, getMinerStatus)(JNIEnv *env, jobject self, jstring a, jint b, jbyteArray c, jobjectArray d)
{
    METHOD("getMinerStatus", "(Ljava/lang/String;I[B[Ljava/lang/String;)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jint, stopMiner)(JNIEnv *env, jobject self, jstring a, jint b, jbyteArray c)
{
    METHOD("stopMiner", "(Ljava/lang/String;I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c);
}

NATIVE(jint, minerFinished)(JNIEnv *env, jobject self, jint a, jstring b, jint c, jbyteArray d)
{
    METHOD("minerFinished", "(ILjava/lang/String;I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jint, sendMessage)(JNIEnv *env, jobject self, jstring a, jint b, jint c, jint d, jbyteArray e,
                          jobjectArray f)
{
    METHOD("sendMessage", "(Ljava/lang/String;III[B[Ljava/lang/String;)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e, f);
}

NATIVE(jint, createSession)(JNIEnv *env, jobject self, jint a, jint b, jint c, jint d, jint e, jint f,
                            jbyteArray g)
{
    METHOD("createSession", "(IIIIII[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e, f, g);
}

NATIVE(jint, closeSession)(JNIEnv *env, jobject self, jint a, jint b, jbyteArray c)
{
    METHOD("closeSession", "(II[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c);
}

NATIVE(jint, setupDomains)(JNIEnv *env, jobject self, jint a, jintArray b, jbyteArray c)
{
    METHOD("setupDomains", "(I[I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c);
}

NATIVE(jint, openAccessor)(JNIEnv *env, jobject self, jint a, jint b, jint c, jint d, jstring e, jstring f,
                           jintArray g, jobjectArray h, jintArray i, jbooleanArray j, jintArray k,
                           jobjectArray l, jintArray m, jintArray n, jbyteArray o)
{
    METHOD("openAccessor", "(IIIILjava/lang/String;Ljava/lang/String;[I[Ljava/lang/String;[I[Z[I[Ljava/lang/String;[I[I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e, f, g, h, i, j, k, l, m, n, o);
}

NATIVE(jint, getValueType)(JNIEnv *env, jobject self, jint a, jint b, jintArray c, jbyteArray d)
{
    METHOD("getValueType", "(II[I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jdouble, getValue)(JNIEnv *env, jobject self, jint a, jint b, jintArray c, jbyteArray d)
{
    METHOD("getValue", "(II[I[B)D") return 0;
    return (*env)->CallStaticDoubleMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jint, setValue)(JNIEnv *env, jobject self, jint a, jint b, jdouble c, jintArray d, jbyteArray e)
{
    METHOD("setValue", "(IID[I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e);
}

NATIVE(jstring, getStringValue)(JNIEnv *env, jobject self, jint a, jint b, jintArray c, jbyteArray d)
{
    METHOD("getStringValue", "(II[I[B)Ljava/lang/String;") return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jint, setStringValue)(JNIEnv *env, jobject self, jint a, jint b, jstring c, jintArray d, jbyteArray e)
{
    METHOD("setStringValue", "(IILjava/lang/String;[I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e);
}

NATIVE(jint, first)(JNIEnv *env, jobject self, jint a, jint b, jbyteArray c)
{
    METHOD("first", "(II[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c);
}

NATIVE(jint, next)(JNIEnv *env, jobject self, jint a, jint b, jbyteArray c)
{
    METHOD("next", "(II[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c);
}

NATIVE(jint, getDomainSize)(JNIEnv *env, jobject self, jint a, jint b, jbyteArray c)
{
    METHOD("getDomainSize", "(II[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c);
}

NATIVE(jint, setDomainPosition)(JNIEnv *env, jobject self, jint a, jint b, jint c, jbyteArray d)
{
    METHOD("setDomainPosition", "(III[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jdoubleArray, getArrayValue)(JNIEnv *env, jobject self, jint a, jint b, jint c, jintArray d, jbyteArray e)
{
    METHOD("getArrayValue", "(III[I[B)[D") return NULL;
    return (jdoubleArray) (*env)->CallStaticObjectMethod(env, cls, mid, a, b, c, d, e);
}

NATIVE(jint, setArrayValue)(JNIEnv *env, jobject self, jint a, jint b, jint c, jdoubleArray d, jintArray e,
                            jbyteArray f)
{
    METHOD("setArrayValue", "(III[D[I[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e, f);
}

NATIVE(jint, getAxisSize)(JNIEnv *env, jobject self, jint a, jint b, jint c, jbyteArray d)
{
    METHOD("getAxisSize", "(III[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jobjectArray, getAxisDimensions)(JNIEnv *env, jobject self, jint a, jint b, jint c, jbyteArray d)
{
    METHOD("getAxisDimensions", "(III[B)[Ljava/lang/String;") return NULL;
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jobjectArray, getAxisTuple)(JNIEnv *env, jobject self, jint a, jint b, jint c, jint d, jbyteArray e)
{
    METHOD("getAxisTuple", "(IIII[B)[Ljava/lang/String;") return NULL;
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, mid, a, b, c, d, e);
}

NATIVE(jint, getAxisTupleIndex)(JNIEnv *env, jobject self, jint a, jint b, jint c, jobjectArray d, jbyteArray e)
{
    METHOD("getAxisTupleIndex", "(III[Ljava/lang/String;[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e);
}

NATIVE(jint, modifyAxis)(JNIEnv *env, jobject self, jint a, jint b, jint c, jint d, jint e, jobjectArray f,
                         jbyteArray g)
{
    METHOD("modifyAxis", "(IIIII[Ljava/lang/String;[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e, f, g);
}

NATIVE(jint, modifyAxisV2)(JNIEnv *env, jobject self, jint a, jint b, jint c, jstring d, jstring e,
                           jbyteArray f)
{
    METHOD("modifyAxisV2", "(IIILjava/lang/String;Ljava/lang/String;[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d, e, f);
}

NATIVE(jint, getUserAccess)(JNIEnv *env, jobject self, jstring a, jstring b, jbyteArray c, jobjectArray d)
{
    METHOD("getUserAccess", "(Ljava/lang/String;Ljava/lang/String;[B[Ljava/lang/String;)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b, c, d);
}

NATIVE(jint, displayNLSMSG)(JNIEnv *env, jobject self, jobjectArray a, jbyteArray b)
{
    METHOD("displayNLSMSG", "([Ljava/lang/String;[B)I") return 0;
    return (*env)->CallStaticIntMethod(env, cls, mid, a, b);
}

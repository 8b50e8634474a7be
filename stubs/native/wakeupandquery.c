/*
 * Stand-in for the native library WakeupAndQueryApi (the wake-up server client used by
 * com.welteren.core.WakeupAndQuery). It answers success; it opens no socket, so no device is
 * really woken or queried.
 * Built by the pom with gcc against the JDK's JNI headers into target/native/.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_welteren_core_WakeupAndQuery_initServerInfo(JNIEnv *env, jclass cls, jstring data)
{
    return data == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_welteren_core_WakeupAndQuery_wakeup(JNIEnv *env, jclass cls, jstring did)
{
    return did == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_welteren_core_WakeupAndQuery_onlineQuery(JNIEnv *env, jclass cls, jstring data)
{
    return data == NULL ? -1 : 0;
}

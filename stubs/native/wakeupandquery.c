/*
 * Stand-in for the native library WakeupAndQueryApi (the wake-up server client used by
 * com.welteren.core.WakeupAndQuery). It keeps the server info that initServerInfo is given and
 * answers success; it opens no socket, so no device is really woken or queried.
 * Built by the pom with gcc against the JDK's JNI headers into target/native/.
 */
#include <jni.h>
#include <string.h>

static char server_info[1024];

JNIEXPORT jint JNICALL Java_com_welteren_core_WakeupAndQuery_initServerInfo(JNIEnv *env, jclass cls, jstring data)
{
    const char *s;
    if (data == NULL)
        return -1;
    s = (*env)->GetStringUTFChars(env, data, NULL);
    if (s == NULL)
        return -1;
    strncpy(server_info, s, sizeof(server_info) - 1);
    (*env)->ReleaseStringUTFChars(env, data, s);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welteren_core_WakeupAndQuery_wakeup(JNIEnv *env, jclass cls, jstring did)
{
    return did == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_welteren_core_WakeupAndQuery_onlineQuery(JNIEnv *env, jclass cls, jstring data)
{
    return data == NULL ? -1 : 0;
}

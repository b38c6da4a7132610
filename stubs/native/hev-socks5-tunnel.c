/*
 * Stand-in for hev-socks5-tunnel's JNI library (libhev-socks5-tunnel.so), the natives of
 * com.ixrovel.android.TProxyService: it moves no traffic, it only checks that the config file
 * can be read and the tun descriptor is open, and keeps a running flag.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>

static volatile int running = 0;

static int config_readable(const char *path) {
    char buffer[4096];
    FILE *file = fopen(path, "r");
    if (file == NULL) return 0;
    while (fread(buffer, 1, sizeof buffer, file) == sizeof buffer) {
    }
    int ok = !ferror(file);
    fclose(file);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_ixrovel_android_TProxyService_TProxyStartService(JNIEnv *env, jclass cls, jstring config_path, jint fd) {
    (void) cls;
    if (config_path == NULL) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    if (path == NULL) return JNI_FALSE;
    int ok = config_readable(path) && fcntl(fd, F_GETFD) != -1;
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (ok) running = 1;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ixrovel_android_TProxyService_TProxyStopService(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    running = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_ixrovel_android_TProxyService_TProxyIsRunning(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL
Java_com_ixrovel_android_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls) {
    (void) cls;
    /* A new array starts zeroed: no packets or bytes moved in either direction. */
    return (*env)->NewLongArray(env, 4);
}

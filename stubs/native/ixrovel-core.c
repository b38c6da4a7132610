/* Stand-in for the app's native library libixrovel-core.so: it only has to load; it exports nothing the app calls. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}

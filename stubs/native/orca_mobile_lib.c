/* Stand-in for the Rust core's native library orca_mobile_lib: Ipc.ipc(url, message) hands the
 * two to com.beldator.mobile.NativeCore.receive, where a run or a test can see them. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_beldator_mobile_Ipc_ipc(JNIEnv *env, jobject self, jstring url, jstring message)
{
    jclass core = (*env)->FindClass(env, "com/beldator/mobile/NativeCore");
    if (core == NULL) return;
    jmethodID receive = (*env)->GetStaticMethodID(env, core, "receive",
                                                  "(Ljava/lang/String;Ljava/lang/String;)V");
    if (receive == NULL) return;
    (*env)->CallStaticVoidMethod(env, core, receive, url, message);
}

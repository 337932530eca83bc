/*
 * Stand-in for Unity's native texture plugin (libTransferTexture), a renderer that can't run here.
 * It draws nothing: it reports each frame's width, height, length, format and transform through
 * android.util.Log, tag TransferTexture.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_jaltevik_myuvc_MyUVCManager_ProcessBuffer(JNIEnv *env, jclass cls,
        jobject buf, jint width, jint height, jint len, jint format, jint transform)
{
    char text[160];
    snprintf(text, sizeof text, "frame %dx%d len=%d format=%d transform=%d",
             width, height, len, format, transform);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "TransferTexture"),
                                (*env)->NewStringUTF(env, text));
}

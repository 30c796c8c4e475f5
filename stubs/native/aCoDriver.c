/* SKELETON: stand-in for the native detector (issue 5). */
#include <jni.h>

#define FN(name) Java_com_belvemex_aCoDriver_detector_SignDetector_##name

JNIEXPORT jint JNICALL FN(nativeDetect)(JNIEnv *env, jclass cls, jint rotate, jint center, jbyteArray frame, jfloatArray results,
        jlongArray ids, jintArray classes, jfloatArray confidences, jintArray fields, jint doSign, jintArray road, jint doRoad,
        jintArray cars, jint doCar, jstring roadDir, jint saveRoad) { return 0; }
JNIEXPORT void JNICALL FN(nativeSetImageParams)(JNIEnv *env, jclass cls, jint w, jint h, jfloat factor, jintArray l, jintArray r, jintArray c) {}
JNIEXPORT jstring JNICALL FN(getConstraintsInLastDetectionImageAtIndex)(JNIEnv *env, jclass cls, jlong id) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jbyteArray JNICALL FN(getLastDetectionImageAtIndex)(JNIEnv *env, jclass cls, jlong id) { return NULL; }
JNIEXPORT void JNICALL FN(nativeStart)(JNIEnv *env, jclass cls, jstring c1, jstring c2, jstring tess, jstring filesDir) {}
JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jclass cls) {}

/*
 * STAND-IN for the native detector library (sign, lane line and vehicle detection on the camera's
 * preview frames), which can't be had here. It sees nothing by itself: for every frame it replays a
 * plain scene file, <filesDir>/scene.txt (filesDir is nativeStart's last argument), read anew each
 * frame so that a run can change it. One line per thing in view, reported while its kind of
 * detection is asked for:
 *   sign class confidence field x y w h [constraints]   a sign, box in preview pixels; constraints
 *                                                       is the OCR text, e.g. TIME:7-19;DAY:1-5
 *   car type x y w h                                    a vehicle ahead (type 1 car, 2 truck)
 *   road x1 y1 x2 y2 x1 y1 x2 y2                        the left and the right lane line
 * Other lines are ignored. Asked for and not in the scene, a car is cars[0..3] = -1 and the lane
 * lines road[0..7] = 0; not asked for, those arrays are left as they are. A sign's image is the
 * frame's Y plane under its box (clipped to the frame), its constraints string the line's last
 * field. With saveRoadImages the frame's Y plane is written as a PGM file into the given directory.
 * Rotation, the detection areas and the classifier and OCR files play no part.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_belvemex_aCoDriver_detector_SignDetector_##name
#define MAX_SIGNS 10 /* ImageProcessor.MAX_NUMBER_SIGN_RESULTS */

static int width, height;
static char scenePath[1024];
static int savedImages;
static unsigned char *signImage[MAX_SIGNS];
static int signImageSize[MAX_SIGNS];
static char signConstraints[MAX_SIGNS][256];

static int clip(int v, int min, int max) { return v < min ? min : v > max ? max : v; }

JNIEXPORT jint JNICALL FN(nativeDetect)(JNIEnv *env, jclass cls, jint rotate, jint center, jbyteArray frame, jfloatArray results,
        jlongArray ids, jintArray classes, jfloatArray confidences, jintArray fields, jint doSign, jintArray road, jint doRoad,
        jintArray cars, jint doCar, jstring roadDir, jint saveRoad)
{
    int w = width, h = height, count = 0, carFound = 0, roadFound = 0;
    int frameSize = (*env)->GetArrayLength(env, frame);
    jbyte *y = (*env)->GetByteArrayElements(env, frame, NULL);
    char line[512];
    FILE *scene = fopen(scenePath, "r");

    if (frameSize < w * h)
        w = h = 0;
    while (scene != NULL && fgets(line, sizeof line, scene) != NULL) {
        int v[8];
        float confidence;
        char text[256] = "";

        if (doSign && count < MAX_SIGNS
                && sscanf(line, "sign %d %f %d %d %d %d %d %255s", &v[0], &confidence, &v[1], &v[2], &v[3], &v[4], &v[5], text) >= 7) {
            int x0 = clip(v[2], 0, w), y0 = clip(v[3], 0, h), x1 = clip(v[2] + v[4], x0, w), y1 = clip(v[3] + v[5], y0, h), r;
            float box[4] = {v[2], v[3], v[4], v[5]};
            jlong id = count;

            (*env)->SetFloatArrayRegion(env, results, count * 4, 4, box);
            (*env)->SetLongArrayRegion(env, ids, count, 1, &id);
            (*env)->SetIntArrayRegion(env, classes, count, 1, &v[0]);
            (*env)->SetFloatArrayRegion(env, confidences, count, 1, &confidence);
            (*env)->SetIntArrayRegion(env, fields, count, 1, &v[1]);
            free(signImage[count]);
            signImageSize[count] = (x1 - x0) * (y1 - y0);
            signImage[count] = malloc(signImageSize[count] + 1);
            for (r = y0; r < y1; r++)
                memcpy(signImage[count] + (r - y0) * (x1 - x0), y + r * w + x0, x1 - x0);
            strcpy(signConstraints[count], text);
            count++;
        } else if (doCar && sscanf(line, "car %d %d %d %d %d", &v[4], &v[0], &v[1], &v[2], &v[3]) == 5) {
            (*env)->SetIntArrayRegion(env, cars, 0, 5, v);
            carFound = 1;
        } else if (doRoad && sscanf(line, "road %d %d %d %d %d %d %d %d", &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]) == 8) {
            (*env)->SetIntArrayRegion(env, road, 0, 8, v);
            roadFound = 1;
        }
    }
    if (scene != NULL)
        fclose(scene);

    if (doCar && !carFound) {
        int none[4] = {-1, -1, -1, -1};
        (*env)->SetIntArrayRegion(env, cars, 0, 4, none);
    }
    if (doRoad && !roadFound) {
        int none[8] = {0};
        (*env)->SetIntArrayRegion(env, road, 0, 8, none);
    }

    if (saveRoad && w * h > 0) {
        const char *dir = (*env)->GetStringUTFChars(env, roadDir, NULL);
        char path[1024];
        FILE *image;

        snprintf(path, sizeof path, "%s/road%05d.pgm", dir, savedImages++);
        (*env)->ReleaseStringUTFChars(env, roadDir, dir);
        image = fopen(path, "wb");
        if (image != NULL) {
            fprintf(image, "P5\n%d %d\n255\n", w, h);
            fwrite(y, 1, w * h, image);
            fclose(image);
        }
    }

    (*env)->ReleaseByteArrayElements(env, frame, y, JNI_ABORT);
    return count;
}

JNIEXPORT void JNICALL FN(nativeSetImageParams)(JNIEnv *env, jclass cls, jint w, jint h, jfloat factor, jintArray leftDetectionRect, jintArray rightDetectionRect, jintArray centerDetectionRect)
{
    width = w;
    height = h;
}

JNIEXPORT jstring JNICALL FN(getConstraintsInLastDetectionImageAtIndex)(JNIEnv *env, jclass cls, jlong id)
{
    return (*env)->NewStringUTF(env, id >= 0 && id < MAX_SIGNS ? signConstraints[id] : "");
}

JNIEXPORT jbyteArray JNICALL FN(getLastDetectionImageAtIndex)(JNIEnv *env, jclass cls, jlong id)
{
    jbyteArray image;

    if (id < 0 || id >= MAX_SIGNS || signImage[id] == NULL)
        return NULL;
    image = (*env)->NewByteArray(env, signImageSize[id]);
    (*env)->SetByteArrayRegion(env, image, 0, signImageSize[id], (jbyte *) signImage[id]);
    return image;
}

JNIEXPORT void JNICALL FN(nativeStart)(JNIEnv *env, jclass cls, jstring classifierTextFile1, jstring classifierTextFile2, jstring tessdataDir, jstring filesDir)
{
    const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);

    snprintf(scenePath, sizeof scenePath, "%s/scene.txt", dir);
    (*env)->ReleaseStringUTFChars(env, filesDir, dir);
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jclass cls)
{
}

/* libecgview: the drawing rules of com.torvolio.view.EcgRealTimeView, on ECG paper at 25 mm/s and
 * 10 mm/mV for samples that come 250 a second, so one sample is 0.1 mm of paper. */
#include <jni.h>

#define AHEAD 40 /* steps that two frames advance at most, 20 points each */
#define MARGIN 6 /* px around the sweep */
#define MAX_POINTS 20

static jfieldID field(JNIEnv *env, jobject view, const char *name, const char *type) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, view), name, type);
}

static float floatField(JNIEnv *env, jobject view, const char *name) {
    return (*env)->GetFloatField(env, view, field(env, view, name, "F"));
}

static float mm2px(JNIEnv *env, jobject view, const char *method, float mm) {
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, view), method, "(F)F");
    return (*env)->CallFloatMethod(env, view, id, mm);
}

/* Set-up: pointSpace samples make one plotted point, the fewest that advance at least 1 px. */
JNIEXPORT void JNICALL Java_com_torvolio_view_EcgRealTimeView_doSomething2(JNIEnv *env, jclass cls, jobject view) {
    float step = mm2px(env, view, "mm2pxX", 0.1f);
    int pointSpace = 1;
    while (pointSpace * step < 1) {
        pointSpace++;
    }
    (*env)->SetIntField(env, view, field(env, view, "pointSpace", "I"), pointSpace);
    (*env)->SetFloatField(env, view, field(env, view, "abc_2", "F"), pointSpace * step);
    (*env)->SetFloatField(env, view, field(env, view, "abc_1", "F"), mm2px(env, view, "mm2pxY", 10));
}

/* The y of a sample in mV from the centre line, screen y growing downward. */
JNIEXPORT jfloat JNICALL Java_com_torvolio_view_EcgRealTimeView_doSomething6(JNIEnv *env, jclass cls, jobject view, jfloat value) {
    float y = -value * floatField(env, view, "abc_1");
    return (*env)->GetBooleanField(env, view, field(env, view, "upside", "Z")) ? -y : y;
}

/* Points that one frame plots: a backlog is caught up, at most MAX_POINTS a frame. */
JNIEXPORT jint JNICALL Java_com_torvolio_view_EcgRealTimeView_doSomething1(JNIEnv *env, jclass cls, jint size) {
    int points = 4 + size / 100;
    return points > MAX_POINTS ? MAX_POINTS : points;
}

/* {left, top, right, bottom} that the next frame repaints: what two frames draw around the sweep. */
JNIEXPORT jintArray JNICALL Java_com_torvolio_view_EcgRealTimeView_doSomething4(JNIEnv *env, jclass cls, jobject view) {
    float x = floatField(env, view, "abc_d");
    jint rect[4] = {(jint) (x - MARGIN), 0, (jint) (x + AHEAD * floatField(env, view, "abc_2") + MARGIN),
                    (*env)->GetIntField(env, view, field(env, view, "abc_3", "I"))};
    jintArray array = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, array, 0, 4, rect);
    return array;
}

/* One frame: the grid over the locked area, then the trace. */
JNIEXPORT void JNICALL Java_com_torvolio_view_EcgRealTimeView_doSomething3(JNIEnv *env, jclass cls, jobject view, jobject canvas) {
    jclass viewClass = (*env)->GetObjectClass(env, view);
    (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, viewClass, "abcd1", "(Landroid/graphics/Canvas;)V"), canvas);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, viewClass, "abcd2", "(Landroid/graphics/Canvas;)V"), canvas);
    }
}

/*
 * Stand-in for libnative-lib, the native side of libgaze, which can't be had here.
 *
 * It exports the native methods of camp.visual.libgaze.jni.NativeWrapper and
 * camp.visual.libgaze.image.jni.NativeImageConverter, and nothing else.
 * - The YUV_420_888 -> NV21 converter is real; libyuv does the pixel work.
 * - The licence check stands for an authentication server that does not exist here: it always
 *   refuses, whatever the key.
 * - The gaze engine is not rebuilt. This plain stand-in keeps the settings it is given and turns
 *   each frame into a gaze point from the frame's own pixels (the brightness centroid of the Y
 *   plane, scaled into the calibration region), and runs calibration over those points.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libyuv/convert.h>
#include <libyuv/convert_from.h>

/* ---- YUV_420_888 -> NV21 ---- */

typedef struct {
  uint8_t *buffer;
  size_t capacity;
} Converter;

JNIEXPORT jlong JNICALL
Java_camp_visual_libgaze_image_jni_NativeImageConverter_nativeInitConverter(JNIEnv *env, jobject self) {
  return (jlong) (intptr_t) calloc(1, sizeof(Converter));
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_image_jni_NativeImageConverter_nativeDeinitConverter(JNIEnv *env, jobject self,
                                                                              jlong handle) {
  Converter *converter = (Converter *) (intptr_t) handle;
  if (converter == NULL) {
    return JNI_FALSE;
  }
  free(converter->buffer);
  free(converter);
  return JNI_TRUE;
}

/* Whether a plane of rows x columns samples with these strides lies within size bytes. */
static int planeFits(int rows, int columns, int rowStride, int pixelStride, int size) {
  if (rowStride <= 0 || pixelStride <= 0) {
    return 0;
  }
  return (int64_t) (rows - 1) * rowStride + (int64_t) (columns - 1) * pixelStride + 1 <= size;
}

/* data holds the Y, U and V planes back to back; NV21 is written at its front. */
JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_image_jni_NativeImageConverter_nativeYUV420ToNV21(
    JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint width, jint height,
    jint yRowStride, jint uRowStride, jint vRowStride, jint yPixelStride, jint uPixelStride,
    jint vPixelStride, jint ySize, jint uSize, jint vSize) {
  Converter *converter = (Converter *) (intptr_t) handle;
  if (converter == NULL || data == NULL || width <= 0 || height <= 0) {
    return JNI_FALSE;
  }
  int chromaWidth = (width + 1) / 2;
  int chromaHeight = (height + 1) / 2;
  int64_t inputSize = (int64_t) ySize + uSize + vSize;
  int64_t outputSize = (int64_t) width * height + (int64_t) 2 * chromaWidth * chromaHeight;
  jsize length = (*env)->GetArrayLength(env, data);
  if (ySize < 0 || uSize < 0 || vSize < 0 || inputSize > length || outputSize > length ||
      yPixelStride != 1 || uPixelStride != vPixelStride ||
      !planeFits(height, width, yRowStride, yPixelStride, ySize) ||
      !planeFits(chromaHeight, chromaWidth, uRowStride, uPixelStride, uSize) ||
      !planeFits(chromaHeight, chromaWidth, vRowStride, vPixelStride, vSize)) {
    return JNI_FALSE;
  }

  /* The planes are copied out first, since the output overwrites them; I420 follows the copy. */
  size_t needed = (size_t) (inputSize + outputSize);
  if (converter->capacity < needed) {
    uint8_t *buffer = realloc(converter->buffer, needed);
    if (buffer == NULL) {
      return JNI_FALSE;
    }
    converter->buffer = buffer;
    converter->capacity = needed;
  }
  uint8_t *source = converter->buffer;
  uint8_t *i420Y = source + inputSize;
  uint8_t *i420U = i420Y + (size_t) width * height;
  uint8_t *i420V = i420U + (size_t) chromaWidth * chromaHeight;

  jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
  if (bytes == NULL) {
    return JNI_FALSE;
  }
  memcpy(source, bytes, (size_t) inputSize);
  uint8_t *out = (uint8_t *) bytes;
  int failed = Android420ToI420(source, yRowStride, source + ySize, uRowStride,
                                source + ySize + uSize, vRowStride, uPixelStride,
                                i420Y, width, i420U, chromaWidth, i420V, chromaWidth, width, height)
               || I420ToNV21(i420Y, width, i420U, chromaWidth, i420V, chromaWidth,
                             out, width, out + (size_t) width * height, 2 * chromaWidth, width, height);
  (*env)->ReleaseByteArrayElements(env, data, bytes, failed ? JNI_ABORT : 0);
  return failed ? JNI_FALSE : JNI_TRUE;
}

/* ---- Gaze engine ---- */

#define FACE_NOT_FOUND (-1001.f)   /* LibGazeJNICallback.GAZE_FACE_NOT_FOUND */
#define FIXATION 0                 /* LibGazeEyeMovementState */
#define SACCADE 2
#define UNKNOWN 3
#define BLACK_LEVEL 16             /* Y values at or below it count as dark */
#define SACCADE_DISTANCE 0.05f     /* movement, as a share of the region, that makes a saccade */
#define FAST_CALIBRATION 8         /* Gaze.setFastCalibration(true) */
#define MAX_POINTS 6

typedef struct {
  jobject callback;                 /* global ref to the LibGazeJNICallback */
  jboolean tracking;
  int fps;
  int fixationCount;
  int orientation;
  int width;
  int height;
  int calibrationOption;
  float focalLength;
  float sensorWidth;
  float sensorHeight;
  float region[4];                  /* x, y, width, height */
  float lastX;
  float lastY;
  jboolean hasLast;

  int points;                       /* points of the running calibration, 0 when none runs */
  int point;                        /* index of the announced target */
  int samplesPerPoint;
  jboolean collecting;
  int samples;
  float sumX;
  float sumY;
  float target[MAX_POINTS][2];
  float measured[MAX_POINTS][2];

  jboolean calibrated;
  double coefficients[4];           /* x = c0 * rawX + c1, y = c2 * rawY + c3 */
} Engine;

/* NativeWrapper keeps one handle for all its instances, so one engine lives at a time. */
static Engine *live = NULL;
static pthread_mutex_t engineLock = PTHREAD_MUTEX_INITIALIZER;

/* The engine behind a handle, or NULL for 0 or a released one. Call with engineLock held. */
static Engine *engineOf(jlong handle) {
  Engine *engine = (Engine *) (intptr_t) handle;
  return engine != NULL && engine == live ? engine : NULL;
}

JNIEXPORT jlong JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeInitWrapper(JNIEnv *env, jobject self, jobject context,
                                                             jstring cameraCharacteristics,
                                                             jint previewWidth, jint sensorOrientation,
                                                             jboolean useNPU) {
  Engine *engine = calloc(1, sizeof(Engine));
  if (engine == NULL) {
    return 0;
  }
  engine->orientation = sensorOrientation;
  engine->region[2] = 1.f;
  engine->region[3] = 1.f;
  pthread_mutex_lock(&engineLock);
  live = engine;
  pthread_mutex_unlock(&engineLock);
  return (jlong) (intptr_t) engine;
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeDeinitWrapper(JNIEnv *env, jobject self, jlong handle) {
  pthread_mutex_lock(&engineLock);
  Engine *engine = engineOf(handle);
  if (engine != NULL) {
    live = NULL;
    if (engine->callback != NULL) {
      (*env)->DeleteGlobalRef(env, engine->callback);
    }
    free(engine);
  }
  pthread_mutex_unlock(&engineLock);
  return engine != NULL;
}

/*
 * The authentication server does not exist here, so the check always refuses: native 1, which
 * NativeWrapper.getAuthorizationResult turns into AUTH_INVALID_KEY.
 */
JNIEXPORT jint JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeGetAuthorizationResult(JNIEnv *env, jobject self,
                                                                       jlong handle) {
  return 1;
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeIsTrackerInitialized(JNIEnv *env, jobject self,
                                                                     jlong handle) {
  pthread_mutex_lock(&engineLock);
  jboolean initialized = engineOf(handle) != NULL;
  pthread_mutex_unlock(&engineLock);
  return initialized;
}

/* Runs statement with engine set while the handle's engine lives; the call returns whether it did. */
#define WITH_ENGINE(handle, statement)                 \
  pthread_mutex_lock(&engineLock);                     \
  Engine *engine = engineOf(handle);                   \
  if (engine != NULL) {                                \
    statement;                                         \
  }                                                    \
  pthread_mutex_unlock(&engineLock);                   \
  return engine != NULL;

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetTrackingFps(JNIEnv *env, jobject self, jlong handle,
                                                               jint fps) {
  WITH_ENGINE(handle, engine->fps = fps)
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCameraSpec(JNIEnv *env, jobject self, jlong handle,
                                                              jfloat cropFocalLengthFIRaw,
                                                              jfloat sensorWidth, jfloat sensorHeight) {
  WITH_ENGINE(handle, {
    engine->focalLength = cropFocalLengthFIRaw;
    engine->sensorWidth = sensorWidth;
    engine->sensorHeight = sensorHeight;
  })
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetFixationCount(JNIEnv *env, jobject self, jlong handle,
                                                                 jint fixationCount) {
  WITH_ENGINE(handle, engine->fixationCount = fixationCount)
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCameraParameters(JNIEnv *env, jobject self,
                                                                    jlong handle, jint orientation,
                                                                    jint width, jint height) {
  WITH_ENGINE(handle, {
    engine->orientation = orientation;
    engine->width = width;
    engine->height = height;
  })
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCalibrationOption(JNIEnv *env, jobject self,
                                                                     jlong handle, jint option) {
  WITH_ENGINE(handle, engine->calibrationOption = option)
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCalibrationRegion(JNIEnv *env, jobject self,
                                                                     jlong handle, jfloat x, jfloat y,
                                                                     jfloat width, jfloat height) {
  WITH_ENGINE(handle, {
    engine->region[0] = x;
    engine->region[1] = y;
    engine->region[2] = width;
    engine->region[3] = height;
  })
}

JNIEXPORT void JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetTrackingStatus(JNIEnv *env, jobject self, jlong handle,
                                                                  jboolean tracking) {
  pthread_mutex_lock(&engineLock);
  Engine *engine = engineOf(handle);
  if (engine != NULL) {
    engine->tracking = tracking;
    engine->hasLast = JNI_FALSE;
  }
  pthread_mutex_unlock(&engineLock);
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCallbackInterface(JNIEnv *env, jobject self,
                                                                     jlong handle, jobject callback) {
  WITH_ENGINE(handle, {
    if (engine->callback != NULL) {
      (*env)->DeleteGlobalRef(env, engine->callback);
    }
    engine->callback = callback != NULL ? (*env)->NewGlobalRef(env, callback) : NULL;
  })
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeSetCalibrationData(JNIEnv *env, jobject self,
                                                                   jlong handle, jdoubleArray data) {
  if (data == NULL || (*env)->GetArrayLength(env, data) < 4) {
    return JNI_FALSE;
  }
  double coefficients[4];
  (*env)->GetDoubleArrayRegion(env, data, 0, 4, coefficients);
  WITH_ENGINE(handle, {
    memcpy(engine->coefficients, coefficients, sizeof(coefficients));
    engine->calibrated = JNI_TRUE;
  })
}

/* ---- Calibration ---- */

/* What the engine tells its callback once engineLock is released. */
typedef struct {
  jobject callback;                 /* local ref, or NULL */
  jboolean gaze;
  jlong timestamp;
  float gazeValues[6];              /* posX, posY, pointX, pointY, rawX, rawY */
  int eyeMovementState;
  jboolean progress;
  float progressValues[3];          /* progress, next x, next y */
  jboolean finished;
  double coefficients[4];
} Report;

static void announceTarget(Engine *engine, Report *report) {
  report->progress = JNI_TRUE;
  report->progressValues[0] = 1.f;
  report->progressValues[1] = engine->target[engine->point][0];
  report->progressValues[2] = engine->target[engine->point][1];
}

/* Least squares fit of target = a * measured + b on one axis; a plain offset when it can't tilt. */
static void fitAxis(Engine *engine, int axis, double *a, double *b) {
  double meanMeasured = 0, meanTarget = 0, covariance = 0, variance = 0;
  for (int i = 0; i < engine->points; i++) {
    meanMeasured += engine->measured[i][axis] / engine->points;
    meanTarget += engine->target[i][axis] / engine->points;
  }
  for (int i = 0; i < engine->points; i++) {
    double measured = engine->measured[i][axis] - meanMeasured;
    covariance += measured * (engine->target[i][axis] - meanTarget);
    variance += measured * measured;
  }
  *a = variance > 1e-9 ? covariance / variance : 1.0;
  *b = meanTarget - *a * meanMeasured;
}

/* Adds one raw gaze point to the target being collected. */
static void collectSample(Engine *engine, float rawX, float rawY, Report *report) {
  engine->sumX += rawX;
  engine->sumY += rawY;
  if (++engine->samples < engine->samplesPerPoint) {
    report->progress = JNI_TRUE;
    report->progressValues[0] = (float) engine->samples / engine->samplesPerPoint;
    report->progressValues[1] = engine->target[engine->point][0];
    report->progressValues[2] = engine->target[engine->point][1];
    return;
  }
  engine->measured[engine->point][0] = engine->sumX / engine->samples;
  engine->measured[engine->point][1] = engine->sumY / engine->samples;
  engine->collecting = JNI_FALSE;
  if (++engine->point < engine->points) {
    announceTarget(engine, report);
    return;
  }
  fitAxis(engine, 0, &engine->coefficients[0], &engine->coefficients[1]);
  fitAxis(engine, 1, &engine->coefficients[2], &engine->coefficients[3]);
  engine->calibrated = JNI_TRUE;
  engine->points = 0;
  report->finished = JNI_TRUE;
  memcpy(report->coefficients, engine->coefficients, sizeof(report->coefficients));
}

static void sendReport(JNIEnv *env, Report *report) {
  jobject callback = report->callback;
  if (callback == NULL) {
    return;
  }
  jclass type = (*env)->GetObjectClass(env, callback);
  if (report->gaze) {
    jmethodID onGaze = (*env)->GetMethodID(env, type, "onGaze", "(JFFFF[FJFFI)V");
    jfloatArray facePoints = (*env)->NewFloatArray(env, 0);
    float *v = report->gazeValues;
    (*env)->CallVoidMethod(env, callback, onGaze, report->timestamp, v[0], v[1], v[2], v[3], facePoints,
                           report->timestamp, v[4], v[5], report->eyeMovementState);
  }
  if (report->progress && !(*env)->ExceptionCheck(env)) {
    jmethodID onProcess = (*env)->GetMethodID(env, type, "onCalibrationProcess", "(FFF)V");
    float *v = report->progressValues;
    (*env)->CallVoidMethod(env, callback, onProcess, v[0], v[1], v[2]);
  }
  if (report->finished && !(*env)->ExceptionCheck(env)) {
    jmethodID onFinished = (*env)->GetMethodID(env, type, "onCalibrationFinished", "([D)V");
    jdoubleArray data = (*env)->NewDoubleArray(env, 4);
    (*env)->SetDoubleArrayRegion(env, data, 0, 4, report->coefficients);
    (*env)->CallVoidMethod(env, callback, onFinished, data);
  }
  (*env)->DeleteLocalRef(env, callback);
}

/* Starts a calibration over count targets spread over the region and announces the first one. */
static jboolean startCalibration(JNIEnv *env, jlong handle, int count, int accuracy) {
  /* share of the region, per point count, where the targets stand */
  static const float spots[][MAX_POINTS][2] = {
      [1] = {{.5f, .5f}},
      [5] = {{.5f, .5f}, {.1f, .1f}, {.9f, .1f}, {.1f, .9f}, {.9f, .9f}},
      [6] = {{.1f, .1f}, {.5f, .1f}, {.9f, .1f}, {.1f, .9f}, {.5f, .9f}, {.9f, .9f}},
  };
  Report report = {0};
  pthread_mutex_lock(&engineLock);
  Engine *engine = engineOf(handle);
  if (engine != NULL) {
    engine->points = count;
    engine->point = 0;
    engine->collecting = JNI_FALSE;
    /* CalibrationAccuracyCriteria: 0 default, 1 low, 2 high */
    engine->samplesPerPoint = accuracy == 1 ? 5 : accuracy == 2 ? 20 : 10;
    if (engine->calibrationOption == FAST_CALIBRATION) {
      engine->samplesPerPoint /= 2;
    }
    for (int i = 0; i < count; i++) {
      engine->target[i][0] = engine->region[0] + spots[count][i][0] * engine->region[2];
      engine->target[i][1] = engine->region[1] + spots[count][i][1] * engine->region[3];
    }
    announceTarget(engine, &report);
    report.callback = engine->callback != NULL ? (*env)->NewLocalRef(env, engine->callback) : NULL;
  }
  pthread_mutex_unlock(&engineLock);
  sendReport(env, &report);
  return engine != NULL;
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStartCalibration(JNIEnv *env, jobject self, jlong handle,
                                                                 jint accuracy) {
  return startCalibration(env, handle, 5, accuracy);
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStartOnePointCalibration(JNIEnv *env, jobject self,
                                                                         jlong handle,
                                                                         jint accuracy) {
  return startCalibration(env, handle, 1, accuracy);
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStartSixPointCalibration(JNIEnv *env, jobject self,
                                                                         jlong handle,
                                                                         jint accuracy) {
  return startCalibration(env, handle, 6, accuracy);
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStartCollectSamples(JNIEnv *env, jobject self,
                                                                    jlong handle) {
  pthread_mutex_lock(&engineLock);
  Engine *engine = engineOf(handle);
  jboolean started = engine != NULL && engine->points > 0;
  if (started) {
    engine->collecting = JNI_TRUE;
    engine->samples = 0;
    engine->sumX = 0;
    engine->sumY = 0;
  }
  pthread_mutex_unlock(&engineLock);
  return started;
}

JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeStopCalibration(JNIEnv *env, jobject self, jlong handle) {
  WITH_ENGINE(handle, {
    engine->points = 0;
    engine->collecting = JNI_FALSE;
  })
}

/* ---- Frames ---- */

/* The frame's Y plane comes first, one byte a pixel, width * height of them. */
JNIEXPORT jboolean JNICALL
Java_camp_visual_libgaze_jni_NativeWrapper_nativeAddFrame(JNIEnv *env, jobject self, jlong handle,
                                                         jlong timestamp, jbyteArray data, jint width,
                                                         jint height, jint rotation) {
  if (data == NULL || width <= 0 || height <= 0 ||
      (*env)->GetArrayLength(env, data) < (jlong) width * height) {
    return JNI_FALSE;
  }
  jbyte *pixels = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
  if (pixels == NULL) {
    return JNI_FALSE;
  }
  double sum = 0, sumX = 0, sumY = 0;
  for (int row = 0; row < height; row++) {
    const uint8_t *line = (const uint8_t *) pixels + (size_t) row * width;
    for (int column = 0; column < width; column++) {
      int weight = line[column] - BLACK_LEVEL;
      if (weight > 0) {
        sum += weight;
        sumX += (double) weight * column;
        sumY += (double) weight * row;
      }
    }
  }
  (*env)->ReleasePrimitiveArrayCritical(env, data, pixels, JNI_ABORT);

  Report report = {0};
  pthread_mutex_lock(&engineLock);
  Engine *engine = engineOf(handle);
  jboolean processed = engine != NULL && engine->tracking;
  if (processed) {
    float *v = report.gazeValues;
    report.gaze = JNI_TRUE;
    report.timestamp = timestamp;
    report.eyeMovementState = UNKNOWN;
    if (sum == 0) {
      for (int i = 0; i < 6; i++) {
        v[i] = FACE_NOT_FOUND;
      }
      engine->hasLast = JNI_FALSE;
    } else {
      v[0] = (float) ((sumX / sum + .5) / width);
      v[1] = (float) ((sumY / sum + .5) / height);
      v[4] = engine->region[0] + v[0] * engine->region[2];
      v[5] = engine->region[1] + v[1] * engine->region[3];
      v[2] = engine->calibrated ? (float) (engine->coefficients[0] * v[4] + engine->coefficients[1]) : v[4];
      v[3] = engine->calibrated ? (float) (engine->coefficients[2] * v[5] + engine->coefficients[3]) : v[5];
      if (engine->hasLast) {
        float moved = hypotf((v[0] - engine->lastX), (v[1] - engine->lastY));
        report.eyeMovementState = moved > SACCADE_DISTANCE ? SACCADE : FIXATION;
      }
      engine->lastX = v[0];
      engine->lastY = v[1];
      engine->hasLast = JNI_TRUE;
      if (engine->points > 0 && engine->collecting) {
        collectSample(engine, v[4], v[5], &report);
      }
    }
    report.callback = engine->callback != NULL ? (*env)->NewLocalRef(env, engine->callback) : NULL;
  }
  pthread_mutex_unlock(&engineLock);
  sendReport(env, &report);
  return processed;
}

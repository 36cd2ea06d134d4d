/*
 * my-preview-module: the native half of MyPreviewManager. Decodes NV21 preview frames into
 * R,G,B,A pixels (the byte order of an ARGB_8888 bitmap), runs the filters and keeps the brushes.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_BRUSHES 11

typedef struct {
    int width;
    int height;
    jint *pixels; /* ARGB ints, as Bitmap.getPixels gives them */
} Brush;

static Brush brushes[MAX_BRUSHES];

/* working memory: one row of pixels, made again on next use after doNativePause */
static unsigned char *rowBuffer = NULL;
static size_t rowBufferSize = 0;

static unsigned char clamp(int v) {
    return (unsigned char) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

static int luminance(const unsigned char *p) {
    return (77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8;
}

static void decodeNV21(unsigned char *rgb, const unsigned char *frame, int frameW, int frameH,
                       int rgbW, int rgbH) {
    const unsigned char *vu = frame + frameW * frameH;
    for (int y = 0; y < rgbH; y++) {
        int sy = y * frameH / rgbH;
        for (int x = 0; x < rgbW; x++) {
            int sx = x * frameW / rgbW;
            int lum = frame[sy * frameW + sx];
            const unsigned char *c = vu + (sy / 2) * frameW + (sx & ~1);
            int v = c[0] - 128;
            int u = c[1] - 128;
            unsigned char *p = rgb + (y * rgbW + x) * 4;
            p[0] = clamp(lum + ((359 * v) >> 8));
            p[1] = clamp(lum - ((88 * u + 183 * v) >> 8));
            p[2] = clamp(lum + ((454 * u) >> 8));
            p[3] = 255;
        }
    }
}

static int mirror(unsigned char *rgb, int w, int h) {
    size_t rowBytes = (size_t) w * 4;
    if (rowBufferSize < rowBytes) {
        free(rowBuffer);
        rowBuffer = malloc(rowBytes);
        rowBufferSize = rowBuffer ? rowBytes : 0;
        if (!rowBuffer) return 0;
    }
    for (int y = 0; y < h; y++) {
        unsigned char *row = rgb + y * rowBytes;
        memcpy(rowBuffer, row, rowBytes);
        for (int x = 0; x < w; x++) {
            memcpy(row + x * 4, rowBuffer + (w - 1 - x) * 4, 4);
        }
    }
    return 1;
}

static void sparkle(unsigned char *rgb, int w, int h) {
    Brush *b = &brushes[0];
    if (!b->pixels) return;
    for (int gy = 0; gy < h; gy += b->height) {
        for (int gx = 0; gx < w; gx += b->width) {
            if (luminance(rgb + (gy * w + gx) * 4) <= 200) continue;
            for (int by = 0; by < b->height; by++) {
                int y = gy - b->height / 2 + by;
                if (y < 0 || y >= h) continue;
                for (int bx = 0; bx < b->width; bx++) {
                    int x = gx - b->width / 2 + bx;
                    if (x < 0 || x >= w) continue;
                    unsigned int argb = (unsigned int) b->pixels[by * b->width + bx];
                    int a = argb >> 24;
                    unsigned char *p = rgb + (y * w + x) * 4;
                    p[0] = (unsigned char) ((((argb >> 16) & 0xFF) * a + p[0] * (255 - a)) / 255);
                    p[1] = (unsigned char) ((((argb >> 8) & 0xFF) * a + p[1] * (255 - a)) / 255);
                    p[2] = (unsigned char) (((argb & 0xFF) * a + p[2] * (255 - a)) / 255);
                }
            }
        }
    }
}

static void applyFilter(unsigned char *rgb, int w, int h, int code) {
    if (code == 1) {
        mirror(rgb, w, h);
        return;
    }
    if (code == 5) {
        sparkle(rgb, w, h);
        return;
    }
    for (unsigned char *p = rgb, *end = rgb + (size_t) w * h * 4; p < end; p += 4) {
        int lum = luminance(p);
        switch (code) {
            case 2: /* mono */
                p[0] = p[1] = p[2] = (unsigned char) lum;
                break;
            case 3: /* sepia */
                p[0] = clamp(lum + 40);
                p[1] = clamp(lum + 20);
                p[2] = clamp(lum - 20);
                break;
            case 4: /* negative */
                p[0] = 255 - p[0];
                p[1] = 255 - p[1];
                p[2] = 255 - p[2];
                break;
            default:
                return;
        }
    }
}

JNIEXPORT void JNICALL Java_com_torvonix_MyPreviewManager_decodeYUVAndRunFilter(
        JNIEnv *env, jclass cls, jobject rgbBuffer, jbyteArray frame, jint frameW, jint frameH,
        jint rgbW, jint rgbH, jint flavor, jboolean useYUV) {
    unsigned char *rgb = (*env)->GetDirectBufferAddress(env, rgbBuffer);
    if (!rgb || rgbW <= 0 || rgbH <= 0
            || (*env)->GetDirectBufferCapacity(env, rgbBuffer) < (jlong) rgbW * rgbH * 4) {
        return;
    }
    if (useYUV && frame) {
        if (frameW <= 0 || frameH <= 0
                || (*env)->GetArrayLength(env, frame) < (jlong) frameW * frameH * 3 / 2) {
            return;
        }
        jbyte *yuv = (*env)->GetByteArrayElements(env, frame, NULL);
        decodeNV21(rgb, (const unsigned char *) yuv, frameW, frameH, rgbW, rgbH);
        (*env)->ReleaseByteArrayElements(env, frame, yuv, JNI_ABORT);
    }
    for (unsigned int codes = (unsigned int) flavor; codes & 0xFF; codes >>= 8) {
        applyFilter(rgb, rgbW, rgbH, codes & 0xFF);
    }
}

JNIEXPORT jobject JNICALL Java_com_torvonix_MyPreviewManager_allocateNativeBuffer(
        JNIEnv *env, jclass cls, jint capacity) {
    void *memory = capacity >= 0 ? calloc(capacity > 0 ? (size_t) capacity : 1, 1) : NULL;
    if (!memory) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"),
                         "native buffer allocation failed");
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, memory, capacity);
}

JNIEXPORT void JNICALL Java_com_torvonix_MyPreviewManager_freeNativeBuffer(
        JNIEnv *env, jclass cls, jobject buffer) {
    if (buffer) {
        free((*env)->GetDirectBufferAddress(env, buffer));
    }
}

JNIEXPORT void JNICALL Java_com_torvonix_MyPreviewManager_doNativePause(JNIEnv *env, jclass cls) {
    free(rowBuffer);
    rowBuffer = NULL;
    rowBufferSize = 0;
}

JNIEXPORT void JNICALL Java_com_torvonix_MyPreviewManager_setJniBrush(
        JNIEnv *env, jclass cls, jint brushId, jint width, jint height, jintArray pixelArray) {
    if (brushId < 0 || brushId >= MAX_BRUSHES || width <= 0 || height <= 0 || !pixelArray
            || (*env)->GetArrayLength(env, pixelArray) < width * height) {
        return;
    }
    Brush *b = &brushes[brushId];
    jint *pixels = malloc(sizeof(jint) * width * height);
    if (!pixels) return;
    (*env)->GetIntArrayRegion(env, pixelArray, 0, width * height, pixels);
    free(b->pixels);
    b->pixels = pixels;
    b->width = width;
    b->height = height;
}

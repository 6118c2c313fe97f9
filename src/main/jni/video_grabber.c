/*
 * VideoGrabber: reads a file's video frames, in order or from frame n on.
 */
#include <math.h>
#include <stdlib.h>

#include <libavutil/display.h>
#include <libswscale/swscale.h>

#include "ffplayer.h"

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    int stream;
    AVPacket *pkt;
    AVFrame *frame;
    /* The frame that setFrameNumber decoded, which the next read gives. */
    int pending;
    double fps;
    struct SwsContext *sws;
    /* Frames converted for reading, in buffers that swscale may write past a row's end in. */
    AVFrame *rgb, *yuv;
} VideoGrabber;

#define GRABBER(handle) VideoGrabber *g = handle_get(handle); if (!g) return

/* Decodes the next frame into g->frame; 0, or < 0 at the end. */
static int next_frame(VideoGrabber *g) {
    if (g->pending) {
        g->pending = 0;
        return 0;
    }
    return decode_next(g->fmt, g->dec, g->pkt, g->stream, g->frame);
}

static int64_t start_time(VideoGrabber *g) {
    int64_t start = g->fmt->streams[g->stream]->start_time;
    return start == AV_NOPTS_VALUE ? 0 : start;
}

/* The index of the decoded frame, from its time. */
static int frame_index(VideoGrabber *g) {
    int64_t pts = g->frame->best_effort_timestamp;
    return (int) llround((pts - start_time(g)) * av_q2d(g->fmt->streams[g->stream]->time_base) * g->fps);
}

static void seek(VideoGrabber *g, int frame) {
    AVRational tb = g->fmt->streams[g->stream]->time_base;
    int64_t ts = start_time(g) + llround(frame / g->fps / av_q2d(tb));
    av_seek_frame(g->fmt, g->stream, ts, AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(g->dec);
    g->pending = 0;
}

/* Converts g->frame with swscale to the format, into the frame, made at first use. */
static AVFrame *convert(VideoGrabber *g, enum AVPixelFormat format, AVFrame **out) {
    if (!*out) {
        *out = av_frame_alloc();
        (*out)->format = format;
        (*out)->width = g->dec->width;
        (*out)->height = g->dec->height;
        av_frame_get_buffer(*out, 0);
    }
    g->sws = sws_getCachedContext(g->sws, g->dec->width, g->dec->height, g->frame->format,
                                  g->dec->width, g->dec->height, format, SWS_BILINEAR, NULL, NULL, NULL);
    sws_scale(g->sws, (const uint8_t *const *) g->frame->data, g->frame->linesize, 0,
              g->dec->height, (*out)->data, (*out)->linesize);
    return *out;
}

/* Copies a plane of w bytes by h rows into the Java array. */
static void copy_plane(JNIEnv *env, jbyteArray array, const uint8_t *data, int linesize, int w, int h) {
    for (int y = 0; y < h; y++) {
        (*env)->SetByteArrayRegion(env, array, y * w, w, (const jbyte *) data + y * linesize);
    }
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniCreateDefault(
        JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    VideoGrabber *g = calloc(1, sizeof(VideoGrabber));
    int r = open_decoder(p, AVMEDIA_TYPE_VIDEO, &g->fmt, &g->dec, &g->stream);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (r < 0) {
        free(g);
        return 0;
    }
    g->pkt = av_packet_alloc();
    g->frame = av_frame_alloc();
    AVRational rate = av_guess_frame_rate(g->fmt, g->fmt->streams[g->stream], NULL);
    g->fps = rate.num > 0 && rate.den > 0 ? av_q2d(rate) : 25;
    return handle_put(g);
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniStartUnsafe(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle);
    seek(g, 0);
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniGetLengthInFrames(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    AVStream *st = g->fmt->streams[g->stream];
    if (st->nb_frames > 0) {
        return (jint) st->nb_frames;
    }
    return (jint) llround(stream_length_ms(g->fmt, g->stream) / 1000.0 * g->fps);
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniGetImageWidth(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return g->dec->width;
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniGetImageHeight(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return g->dec->height;
}

/* Seeks to the key frame before frame n and decodes up to n, which the next read gives. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniSetFrameNumber(
        JNIEnv *env, jobject thiz, jint handle, jint n) {
    GRABBER(handle);
    seek(g, n);
    while (next_frame(g) == 0) {
        if (frame_index(g) >= n) {
            g->pending = 1;
            return;
        }
    }
}

/* In milliseconds. */
JNIEXPORT jlong JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniGetLengthInTime(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return stream_length_ms(g->fmt, g->stream);
}

JNIEXPORT jdouble JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniGetFrameRate(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return g->fps;
}

/* The next frame as RGB565, width * height * 2 bytes, as an RGB_565 Bitmap holds it. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniReadFrameToArray(
        JNIEnv *env, jobject thiz, jint handle, jbyteArray buffer) {
    GRABBER(handle);
    if (next_frame(g) < 0) {
        return;
    }
    AVFrame *rgb = convert(g, AV_PIX_FMT_RGB565LE, &g->rgb);
    copy_plane(env, buffer, rgb->data[0], rgb->linesize[0], g->dec->width * 2, g->dec->height);
}

/* The next frame as Y, U and V planes of width * height, and a quarter of that each. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniReadFrameYUV(
        JNIEnv *env, jobject thiz, jint handle, jobjectArray planes) {
    GRABBER(handle);
    if (next_frame(g) < 0) {
        return;
    }
    AVFrame *yuv = convert(g, AV_PIX_FMT_YUV420P, &g->yuv);
    for (int i = 0; i < 3; i++) {
        jbyteArray plane = (*env)->GetObjectArrayElement(env, planes, i);
        copy_plane(env, plane, yuv->data[i], yuv->linesize[i], i ? g->dec->width / 2 : g->dec->width,
                   i ? g->dec->height / 2 : g->dec->height);
        (*env)->DeleteLocalRef(env, plane);
    }
}

/* Degrees clockwise that the picture is to be turned for showing: 0, 90, 180 or 270. */
JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniGetVideoRotate(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    AVStream *st = g->fmt->streams[g->stream];
    uint8_t *matrix = av_stream_get_side_data(st, AV_PKT_DATA_DISPLAYMATRIX, NULL);
    if (matrix) {
        int degrees = (int) lround(-av_display_rotation_get((int32_t *) matrix));
        return (degrees % 360 + 360) % 360;
    }
    AVDictionaryEntry *tag = av_dict_get(st->metadata, "rotate", NULL, 0);
    return tag ? atoi(tag->value) : 0;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniSkipFrame(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle);
    next_frame(g);
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_VideoGrabber_jniRelease(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle);
    handle_remove(handle);
    sws_freeContext(g->sws);
    av_frame_free(&g->rgb);
    av_frame_free(&g->yuv);
    av_frame_free(&g->frame);
    av_packet_free(&g->pkt);
    avcodec_free_context(&g->dec);
    avformat_close_input(&g->fmt);
    free(g);
}

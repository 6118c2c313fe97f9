/*
 * AudioGrabber: reads a file's sound through a filter graph that sets its speed and volume and
 * mixes in another grabber's sound, as signed 16-bit interleaved samples.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavfilter/avfilter.h>
#include <libavfilter/buffersink.h>
#include <libavfilter/buffersrc.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/opt.h>

#include "ffplayer.h"

struct AudioGrabber {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    int stream;
    AVPacket *pkt;
    AVFrame *frame;
    AVChannelLayout layout;
    /* Decoded frames that end before this time, in the stream's time base, are dropped. */
    int64_t skip_until;
    /* Samples fed to a graph, which numbers them from 0. */
    int64_t fed;
    float volume, speed;
    /* The grabber mixed in, or -1. */
    int mix;
    AVFilterGraph *graph;
    AVFilterContext *src, *mix_src, *sink;
    int src_done, mix_done, end;
    /* Filtered samples that a FIFO read took and did not give yet. */
    AVAudioFifo *fifo;
};

#define GRABBER(handle) AudioGrabber *g = handle_get(handle); if (!g) return

static int decode(AudioGrabber *g) {
    for (;;) {
        int r = decode_next(g->fmt, g->dec, g->pkt, g->stream, g->frame);
        if (r == 0 && g->frame->pts != AV_NOPTS_VALUE
                && g->frame->pts + av_rescale_q(g->frame->nb_samples, (AVRational) {1, g->dec->sample_rate},
                                                g->fmt->streams[g->stream]->time_base) <= g->skip_until) {
            av_frame_unref(g->frame);
            continue;
        }
        return r;
    }
}

static void free_graph(AudioGrabber *g) {
    avfilter_graph_free(&g->graph);
    g->src = g->mix_src = g->sink = NULL;
    g->src_done = g->mix_done = g->end = 0;
}

static void rewind_to(AudioGrabber *g, int64_t ms) {
    AVRational tb = g->fmt->streams[g->stream]->time_base;
    av_seek_frame(g->fmt, -1, ms * 1000, AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(g->dec);
    g->skip_until = av_rescale_q(ms, (AVRational) {1, 1000}, tb);
    free_graph(g);
    av_audio_fifo_reset(g->fifo);
}

/* The graph's words for one input: its speed, its volume, then the output's rate and layout. */
static void chain(char *out, size_t size, AudioGrabber *in, AudioGrabber *g, const char *layout) {
    float speed = in->speed;
    out[0] = 0;
    for (; speed < 0.5f; speed /= 0.5f) {
        strncat(out, "atempo=0.5,", size - strlen(out) - 1);
    }
    if (speed != 1) {
        snprintf(out + strlen(out), size - strlen(out), "atempo=%f,", speed);
    }
    snprintf(out + strlen(out), size - strlen(out), "volume=%f,aformat=sample_rates=%d:channel_layouts=%s",
             in->volume, g->dec->sample_rate, layout);
}

static AVFilterContext *source(AudioGrabber *g, AudioGrabber *in, const char *name) {
    char args[256], layout[64];
    AVFilterContext *src = NULL;
    av_channel_layout_describe(&in->layout, layout, sizeof(layout));
    snprintf(args, sizeof(args), "time_base=1/%d:sample_rate=%d:sample_fmt=%s:channel_layout=%s",
             in->dec->sample_rate, in->dec->sample_rate, av_get_sample_fmt_name(in->dec->sample_fmt), layout);
    avfilter_graph_create_filter(&src, avfilter_get_by_name("abuffer"), name, args, NULL, g->graph);
    in->fed = 0;
    return src;
}

static AVFilterInOut *inout(const char *name, AVFilterContext *filter, AVFilterInOut *next) {
    AVFilterInOut *io = avfilter_inout_alloc();
    io->name = av_strdup(name);
    io->filter_ctx = filter;
    io->next = next;
    return io;
}

static int build_graph(AudioGrabber *g) {
    char layout[64], spec[1024], main[400], other[400];
    AudioGrabber *mixed = g->mix > 0 ? handle_get(g->mix) : NULL;
    free_graph(g);
    g->graph = avfilter_graph_alloc();
    av_channel_layout_describe(&g->layout, layout, sizeof(layout));
    g->src = source(g, g, "in");
    avfilter_graph_create_filter(&g->sink, avfilter_get_by_name("abuffersink"), "out", NULL, NULL, g->graph);
    AVFilterInOut *outputs = inout("in", g->src, NULL);
    chain(main, sizeof(main), g, g, layout);
    if (mixed) {
        g->mix_src = source(g, mixed, "mixin");
        outputs->next = inout("mixin", g->mix_src, NULL);
        chain(other, sizeof(other), mixed, g, layout);
        snprintf(spec, sizeof(spec), "[in]%s[a];[mixin]%s[b];[a][b]amix=inputs=2:duration=first:normalize=0,"
                 "aformat=sample_fmts=s16:sample_rates=%d:channel_layouts=%s", main, other, g->dec->sample_rate, layout);
    } else {
        snprintf(spec, sizeof(spec), "%s,aformat=sample_fmts=s16", main);
    }
    AVFilterInOut *inputs = inout("out", g->sink, NULL);
    int r = avfilter_graph_parse_ptr(g->graph, spec, &inputs, &outputs, NULL);
    avfilter_inout_free(&inputs);
    avfilter_inout_free(&outputs);
    if (r >= 0) {
        r = avfilter_graph_config(g->graph, NULL);
    }
    if (r < 0) {
        free_graph(g);
    }
    return r;
}

/* Decodes a frame of the grabber into the graph's source, or tells it the end. */
static void feed(AudioGrabber *from, AVFilterContext *src, int *done) {
    if (!from || decode(from) < 0) {
        *done = 1;
        av_buffersrc_close(src, AV_NOPTS_VALUE, 0);
        return;
    }
    from->frame->pts = from->fed;
    from->fed += from->frame->nb_samples;
    if (av_buffersrc_add_frame(src, from->frame) < 0) {
        *done = 1;
    }
}

int audio_grabber_pull(AudioGrabber *g, AVFrame *out) {
    if (!g->graph && build_graph(g) < 0) {
        return AVERROR(EINVAL);
    }
    while (!g->end) {
        int r = av_buffersink_get_frame(g->sink, out);
        if (r != AVERROR(EAGAIN)) {
            g->end = r < 0;
            return r;
        }
        if (g->src_done && (!g->mix_src || g->mix_done)) {
            break;
        }
        /* The input that the graph waited for most gets the next frame. */
        if (g->mix_src && !g->mix_done && (g->src_done
                || av_buffersrc_get_nb_failed_requests(g->mix_src) > av_buffersrc_get_nb_failed_requests(g->src))) {
            feed(handle_get(g->mix), g->mix_src, &g->mix_done);
        } else {
            feed(g, g->src, &g->src_done);
        }
    }
    g->end = 1;
    return AVERROR_EOF;
}

int audio_grabber_sample_rate(AudioGrabber *g) {
    return g->dec->sample_rate;
}

int audio_grabber_channels(AudioGrabber *g) {
    return g->layout.nb_channels;
}

/* Moves the next filtered samples into the FIFO; 0, or < 0 at the end. */
static int fill(AudioGrabber *g) {
    AVFrame *frame = av_frame_alloc();
    int r = audio_grabber_pull(g, frame);
    if (r == 0) {
        av_audio_fifo_write(g->fifo, (void **) frame->data, frame->nb_samples);
    }
    av_frame_free(&frame);
    return r;
}

static jbyteArray take(JNIEnv *env, AudioGrabber *g, int samples) {
    if (samples > av_audio_fifo_size(g->fifo)) {
        samples = av_audio_fifo_size(g->fifo);
    }
    if (samples <= 0) {
        return NULL;
    }
    int bytes = samples * g->layout.nb_channels * 2;
    jbyteArray array = (*env)->NewByteArray(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);
    av_audio_fifo_read(g->fifo, (void **) &data, samples);
    (*env)->ReleaseByteArrayElements(env, array, data, 0);
    return array;
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniCreateDefault(
        JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    AudioGrabber *g = calloc(1, sizeof(AudioGrabber));
    int r = open_decoder(p, AVMEDIA_TYPE_AUDIO, &g->fmt, &g->dec, &g->stream);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (r < 0) {
        free(g);
        return 0;
    }
    if (g->dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) {
        av_channel_layout_default(&g->layout, g->dec->ch_layout.nb_channels);
    } else {
        av_channel_layout_copy(&g->layout, &g->dec->ch_layout);
    }
    g->pkt = av_packet_alloc();
    g->frame = av_frame_alloc();
    g->fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_S16, g->layout.nb_channels, 4096);
    g->volume = 1;
    g->speed = 1;
    g->mix = -1;
    return handle_put(g);
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniSetMixAudio(
        JNIEnv *env, jobject thiz, jint handle, jint other) {
    GRABBER(handle);
    g->mix = other;
    free_graph(g);
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniConfigureFilters(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle);
    build_graph(g);
}

/* Back to the start, with the grabber mixed in. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniStartUnsafe(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle);
    AudioGrabber *mixed = g->mix > 0 ? handle_get(g->mix) : NULL;
    if (mixed) {
        rewind_to(mixed, 0);
    }
    rewind_to(g, 0);
}

JNIEXPORT jlong JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetLengthInTime(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return stream_length_ms(g->fmt, g->stream);
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetLengthInSamples(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return (jint) av_rescale(stream_length_ms(g->fmt, g->stream), g->dec->sample_rate, 1000);
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetAudioChannels(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return g->layout.nb_channels;
}

JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetSampleRate(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return g->dec->sample_rate;
}

/* What the FIFO holds, or else the next filtered frame; null at the end. */
JNIEXPORT jbyteArray JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniReadSample(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) NULL;
    if (av_audio_fifo_size(g->fifo) == 0) {
        fill(g);
    }
    return take(env, g, av_audio_fifo_size(g->fifo));
}

/* size bytes, fewer only at the end; null once all is read. */
JNIEXPORT jbyteArray JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniReadSampleFromFifo(
        JNIEnv *env, jobject thiz, jint handle, jint size) {
    GRABBER(handle) NULL;
    int samples = size / (g->layout.nb_channels * 2);
    while (av_audio_fifo_size(g->fifo) < samples && fill(g) == 0) {
    }
    return take(env, g, samples);
}

/* 1 once the sound has been read to its end, so the FIFO gets no more; else 0. */
JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetReadSampleFifoFlag(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) -1;
    return g->end;
}

/* Bytes in the FIFO. */
JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetReadFifoSampleSize(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) -1;
    return av_audio_fifo_size(g->fifo) * g->layout.nb_channels * 2;
}

/* In milliseconds. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniSetTimestamp(
        JNIEnv *env, jobject thiz, jint handle, jlong ms) {
    GRABBER(handle);
    rewind_to(g, ms);
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniSetAudioSpeed(
        JNIEnv *env, jobject thiz, jint handle, jfloat speed) {
    GRABBER(handle);
    g->speed = speed;
    free_graph(g);
}

JNIEXPORT jfloat JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetAudioSpeed(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return g->speed;
}

/* 0 to 1. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniSetVolume(
        JNIEnv *env, jobject thiz, jint handle, jfloat volume) {
    GRABBER(handle);
    g->volume = volume;
    free_graph(g);
}

JNIEXPORT jfloat JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniGetVolume(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle) 0;
    return g->volume;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_AudioGrabber_jniRelease(
        JNIEnv *env, jobject thiz, jint handle) {
    GRABBER(handle);
    handle_remove(handle);
    free_graph(g);
    av_audio_fifo_free(g->fifo);
    av_channel_layout_uninit(&g->layout);
    av_frame_free(&g->frame);
    av_packet_free(&g->pkt);
    avcodec_free_context(&g->dec);
    avformat_close_input(&g->fmt);
    free(g);
}

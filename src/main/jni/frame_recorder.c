/*
 * FFmpegFrameRecorder: writes frames and sound into a file. Its state is global, so one recording
 * runs at a time. A path ending in .mp3 gives MP3 sound alone; any other, H.264 and AAC in MP4.
 */
#include <stdlib.h>
#include <string.h>

#include <libavutil/audio_fifo.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#include "ffplayer.h"

static struct {
    char *path;
    int width, height, sample_rate, video_bitrate, audio;
    double frame_rate, video_quality, audio_quality;
    AVFormatContext *out;
    AVCodecContext *venc, *aenc;
    AVStream *vst, *ast;
    AVPacket *pkt;
    AVFrame *vframe, *aframe;
    struct SwsContext *sws;
    SwrContext *swr;
    AVAudioFifo *fifo;
    int64_t last_ms, samples;
} rec;

static void write_packets(AVCodecContext *enc, AVStream *st, AVFrame *frame) {
    avcodec_send_frame(enc, frame);
    while (avcodec_receive_packet(enc, rec.pkt) == 0) {
        av_packet_rescale_ts(rec.pkt, enc->time_base, st->time_base);
        rec.pkt->stream_index = st->index;
        av_interleaved_write_frame(rec.out, rec.pkt);
    }
}

/* Encodes the FIFO's samples a frame at a time; with last set, also what is left. */
static void encode_fifo(int last) {
    int size = rec.aenc->frame_size;
    while (av_audio_fifo_size(rec.fifo) >= size || (last && av_audio_fifo_size(rec.fifo) > 0)) {
        AVFrame *f = rec.aframe;
        av_frame_unref(f);
        f->nb_samples = FFMIN(size, av_audio_fifo_size(rec.fifo));
        f->format = rec.aenc->sample_fmt;
        av_channel_layout_copy(&f->ch_layout, &rec.aenc->ch_layout);
        f->sample_rate = rec.aenc->sample_rate;
        av_frame_get_buffer(f, 0);
        av_audio_fifo_read(rec.fifo, (void **) f->data, f->nb_samples);
        f->pts = rec.samples;
        rec.samples += f->nb_samples;
        write_packets(rec.aenc, rec.ast, f);
    }
}

/* Converts samples in the grabber's format to the encoder's, into the FIFO. */
static void add_samples(const uint8_t **data, int count) {
    int room = swr_get_out_samples(rec.swr, count);
    uint8_t **converted = NULL;
    av_samples_alloc_array_and_samples(&converted, NULL, rec.aenc->ch_layout.nb_channels, room,
                                       rec.aenc->sample_fmt, 0);
    int n = swr_convert(rec.swr, converted, room, data, count);
    if (n > 0) {
        av_audio_fifo_write(rec.fifo, (void **) converted, n);
    }
    av_freep(&converted[0]);
    av_freep(&converted);
    encode_fifo(0);
}

/*
 * Encodes the grabber's sound until the sound written reaches limit ms, or to its end; with pad
 * set, silence fills up to the limit where there is no more sound.
 */
static void record_audio_until(int64_t limit, int pad) {
    AudioGrabber *g = handle_get(rec.audio);
    AVFrame *frame = av_frame_alloc();
    while (g && (rec.samples + av_audio_fifo_size(rec.fifo)) * 1000 / rec.aenc->sample_rate < limit
            && audio_grabber_pull(g, frame) == 0) {
        add_samples((const uint8_t **) frame->data, frame->nb_samples);
        av_frame_unref(frame);
    }
    av_frame_free(&frame);
    int missing = (int) (limit * rec.aenc->sample_rate / 1000 - rec.samples - av_audio_fifo_size(rec.fifo));
    if (pad && missing > 0) {
        uint8_t **silence = NULL;
        av_samples_alloc_array_and_samples(&silence, NULL, rec.aenc->ch_layout.nb_channels, missing,
                                           rec.aenc->sample_fmt, 0);
        av_samples_set_silence(silence, 0, missing, rec.aenc->ch_layout.nb_channels, rec.aenc->sample_fmt);
        av_audio_fifo_write(rec.fifo, (void **) silence, missing);
        av_freep(&silence[0]);
        av_freep(&silence);
        encode_fifo(0);
    }
}

/* Converts from the grabber's format to the encoder's. */
static void set_resampler(AudioGrabber *g) {
    AVChannelLayout in;
    swr_free(&rec.swr);
    if (!g) {
        return;
    }
    av_channel_layout_default(&in, audio_grabber_channels(g));
    swr_alloc_set_opts2(&rec.swr, &rec.aenc->ch_layout, rec.aenc->sample_fmt, rec.aenc->sample_rate,
                        &in, AV_SAMPLE_FMT_S16, audio_grabber_sample_rate(g), 0, NULL);
    swr_init(rec.swr);
}

static AVCodecContext *new_encoder(const AVCodec *codec, AVStream **st) {
    AVCodecContext *enc = avcodec_alloc_context3(codec);
    *st = avformat_new_stream(rec.out, NULL);
    return enc;
}

static void finish_encoder(AVCodecContext *enc, AVStream *st, AVDictionary **options) {
    if (rec.out->oformat->flags & AVFMT_GLOBALHEADER) {
        enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    }
    avcodec_open2(enc, enc->codec, options);
    avcodec_parameters_from_context(st->codecpar, enc);
    st->time_base = enc->time_base;
}

static void open_video(void) {
    const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
    AVCodecContext *enc = rec.venc = new_encoder(codec ? codec : avcodec_find_encoder(AV_CODEC_ID_H264), &rec.vst);
    AVDictionary *options = NULL;
    enc->width = rec.width & ~1;
    enc->height = rec.height & ~1;
    enc->pix_fmt = AV_PIX_FMT_YUV420P;
    enc->time_base = (AVRational) {1, 1000};
    enc->framerate = av_d2q(rec.frame_rate, 1000);
    enc->gop_size = (int) rec.frame_rate;
    enc->bit_rate = rec.video_bitrate;
    /* Quality 6 is high, 4 medium and 2 low: the higher, the slower and finer the preset. */
    av_dict_set(&options, "preset", rec.video_quality >= 6 ? "medium" : rec.video_quality >= 4 ? "faster" : "veryfast", 0);
    finish_encoder(enc, rec.vst, &options);
    av_dict_free(&options);
    rec.vst->avg_frame_rate = enc->framerate;
    rec.vframe = av_frame_alloc();
    rec.vframe->format = enc->pix_fmt;
    rec.vframe->width = enc->width;
    rec.vframe->height = enc->height;
    av_frame_get_buffer(rec.vframe, 0);
}

static void open_audio(AudioGrabber *g, int mp3) {
    const AVCodec *codec = mp3 ? avcodec_find_encoder_by_name("libmp3lame") : avcodec_find_encoder(AV_CODEC_ID_AAC);
    AVCodecContext *enc = rec.aenc = new_encoder(codec, &rec.ast);
    AVChannelLayout in;
    av_channel_layout_default(&in, audio_grabber_channels(g));
    av_channel_layout_copy(&enc->ch_layout, &in);
    enc->sample_rate = rec.sample_rate;
    enc->sample_fmt = codec->sample_fmts[0];
    /* The audio quality is the bit rate, in bit/s. */
    enc->bit_rate = rec.audio_quality > 0 ? (int64_t) rec.audio_quality : 128000;
    enc->time_base = (AVRational) {1, rec.sample_rate};
    finish_encoder(enc, rec.ast, NULL);
    set_resampler(g);
    rec.fifo = av_audio_fifo_alloc(enc->sample_fmt, enc->ch_layout.nb_channels, enc->frame_size * 2);
    rec.aframe = av_frame_alloc();
}

static void release(void) {
    avcodec_free_context(&rec.venc);
    avcodec_free_context(&rec.aenc);
    if (rec.out) {
        avio_closep(&rec.out->pb);
        avformat_free_context(rec.out);
    }
    av_packet_free(&rec.pkt);
    av_frame_free(&rec.vframe);
    av_frame_free(&rec.aframe);
    sws_freeContext(rec.sws);
    swr_free(&rec.swr);
    if (rec.fifo) {
        av_audio_fifo_free(rec.fifo);
    }
    free(rec.path);
    memset(&rec, 0, sizeof(rec));
}

/* A new recording: the other settings go back to their defaults. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetVideoPath(
        JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    release();
    rec.path = strdup(p);
    rec.sample_rate = 44100;
    rec.frame_rate = 30;
    rec.video_quality = 4;
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetImageWidth(
        JNIEnv *env, jobject thiz, jint width) {
    rec.width = width;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetImageHeight(
        JNIEnv *env, jobject thiz, jint height) {
    rec.height = height;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetSampleRate(
        JNIEnv *env, jobject thiz, jint rate) {
    rec.sample_rate = rate;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetFrameRate(
        JNIEnv *env, jobject thiz, jdouble rate) {
    rec.frame_rate = rate;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetVideoBitrate(
        JNIEnv *env, jobject thiz, jint bitrate) {
    rec.video_bitrate = bitrate;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetVideoQuality(
        JNIEnv *env, jobject thiz, jdouble quality) {
    rec.video_quality = quality;
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetAudioQuality(
        JNIEnv *env, jobject thiz, jdouble quality) {
    rec.audio_quality = quality;
}

/* The grabber whose sound is recorded from here on; 0 for none, which records silence. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniSetAudioGrabber(
        JNIEnv *env, jobject thiz, jint handle) {
    rec.audio = handle;
    if (rec.aenc) {
        set_resampler(handle_get(handle));
    }
}

JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniStartUnsafe(
        JNIEnv *env, jobject thiz) {
    AudioGrabber *g = handle_get(rec.audio);
    if (avformat_alloc_output_context2(&rec.out, NULL, NULL, rec.path) < 0) {
        return;
    }
    int mp3 = strcmp(rec.out->oformat->name, "mp3") == 0;
    rec.pkt = av_packet_alloc();
    if (!mp3) {
        open_video();
    }
    if (g) {
        open_audio(g, mp3);
    }
    if (avio_open(&rec.out->pb, rec.path, AVIO_FLAG_WRITE) < 0 || avformat_write_header(rec.out, NULL) < 0) {
        release();
    }
    rec.last_ms = -1;
}

/*
 * One frame at t ms. The image is width * height pixels of 4 bytes, R, G, B and A, as an
 * ARGB_8888 Bitmap's copyPixelsToBuffer gives them.
 */
JNIEXPORT jboolean JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniRecordImageTimestamp(
        JNIEnv *env, jobject thiz, jbyteArray image, jlong t) {
    if (!rec.venc) {
        return JNI_FALSE;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, image, NULL);
    const uint8_t *data[4] = {(const uint8_t *) bytes};
    int linesize[4] = {rec.width * 4};
    rec.sws = sws_getCachedContext(rec.sws, rec.width, rec.height, AV_PIX_FMT_RGBA, rec.venc->width,
                                   rec.venc->height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
    av_frame_make_writable(rec.vframe);
    sws_scale(rec.sws, data, linesize, 0, rec.height, rec.vframe->data, rec.vframe->linesize);
    (*env)->ReleaseByteArrayElements(env, image, bytes, JNI_ABORT);
    rec.vframe->pts = t > rec.last_ms ? t : rec.last_ms + 1;
    rec.last_ms = rec.vframe->pts;
    write_packets(rec.venc, rec.vst, rec.vframe);
    return JNI_TRUE;
}

/* The grabber's sound up to the end of the last frame, or with no picture, to its end. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniRecordAudioFromAudioGrabber(
        JNIEnv *env, jobject thiz) {
    if (rec.aenc) {
        record_audio_until(rec.venc ? rec.last_ms + (int64_t) (1000 / rec.frame_rate) : INT64_MAX, rec.venc != NULL);
    }
}

/* The rest of the grabber's sound, last sample first; gives the samples written, or -1. */
JNIEXPORT jint JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniRecordAudioReverseData(
        JNIEnv *env, jobject thiz) {
    AudioGrabber *g = handle_get(rec.audio);
    if (!rec.aenc || !g) {
        return -1;
    }
    int channels = audio_grabber_channels(g), count = 0;
    AVAudioFifo *all = av_audio_fifo_alloc(AV_SAMPLE_FMT_S16, channels, 4096);
    AVFrame *frame = av_frame_alloc();
    while (audio_grabber_pull(g, frame) == 0) {
        av_audio_fifo_write(all, (void **) frame->data, frame->nb_samples);
        av_frame_unref(frame);
    }
    av_frame_free(&frame);
    count = av_audio_fifo_size(all);
    int16_t *samples = malloc((size_t) count * channels * 2 + 1);
    av_audio_fifo_read(all, (void **) &samples, count);
    av_audio_fifo_free(all);
    for (int i = 0, j = count - 1; i < j; i++, j--) {
        for (int c = 0; c < channels; c++) {
            int16_t s = samples[i * channels + c];
            samples[i * channels + c] = samples[j * channels + c];
            samples[j * channels + c] = s;
        }
    }
    add_samples((const uint8_t **) &samples, count);
    free(samples);
    return count;
}

/* Writes the file whole. */
JNIEXPORT void JNICALL Java_mobi_alriro_ffplayerlib_core_FFmpegFrameRecorder_jniStop(
        JNIEnv *env, jobject thiz) {
    if (!rec.out) {
        return;
    }
    if (rec.aenc) {
        if (rec.venc) {
            record_audio_until(rec.last_ms + (int64_t) (1000 / rec.frame_rate), 1);
        }
        encode_fifo(1);
        write_packets(rec.aenc, rec.ast, NULL);
    }
    if (rec.venc) {
        write_packets(rec.venc, rec.vst, NULL);
    }
    av_write_trailer(rec.out);
    release();
}

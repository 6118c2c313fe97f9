/*
 * The handle table and what the three readers and writer share.
 */
#include <pthread.h>

#include "ffplayer.h"

#define MAX_HANDLES 1024

static void *objects[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int handle_put(void *object) {
    int handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES && !handle; i++) {
        if (!objects[i]) {
            objects[i] = object;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

void *handle_get(int handle) {
    if (handle <= 0 || handle > MAX_HANDLES) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    void *object = objects[handle - 1];
    pthread_mutex_unlock(&lock);
    return object;
}

void handle_remove(int handle) {
    if (handle > 0 && handle <= MAX_HANDLES) {
        pthread_mutex_lock(&lock);
        objects[handle - 1] = NULL;
        pthread_mutex_unlock(&lock);
    }
}

int open_decoder(const char *path, enum AVMediaType type, AVFormatContext **fmt,
                 AVCodecContext **dec, int *stream) {
    const AVCodec *codec = NULL;
    *fmt = NULL;
    *dec = NULL;
    if (avformat_open_input(fmt, path, NULL, NULL) < 0) {
        return -1;
    }
    if (avformat_find_stream_info(*fmt, NULL) < 0
            || (*stream = av_find_best_stream(*fmt, type, -1, -1, &codec, 0)) < 0) {
        avformat_close_input(fmt);
        return -1;
    }
    *dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(*dec, (*fmt)->streams[*stream]->codecpar);
    (*dec)->pkt_timebase = (*fmt)->streams[*stream]->time_base;
    if (avcodec_open2(*dec, codec, NULL) < 0) {
        avcodec_free_context(dec);
        avformat_close_input(fmt);
        return -1;
    }
    return 0;
}

int decode_next(AVFormatContext *fmt, AVCodecContext *dec, AVPacket *pkt, int stream, AVFrame *frame) {
    for (;;) {
        int r = avcodec_receive_frame(dec, frame);
        if (r != AVERROR(EAGAIN)) {
            return r;
        }
        if (av_read_frame(fmt, pkt) < 0) {
            avcodec_send_packet(dec, NULL);
            continue;
        }
        if (pkt->stream_index == stream) {
            avcodec_send_packet(dec, pkt);
        }
        av_packet_unref(pkt);
    }
}

int64_t stream_length_ms(AVFormatContext *fmt, int stream) {
    AVStream *st = fmt->streams[stream];
    if (st->duration > 0) {
        return av_rescale_q(st->duration, st->time_base, (AVRational) {1, 1000});
    }
    return fmt->duration / 1000;
}

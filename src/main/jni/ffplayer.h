/*
 * libffplayer: the native half of ffplayerlib's VideoGrabber, AudioGrabber and
 * FFmpegFrameRecorder, over FFmpeg.
 */
#ifndef FFPLAYER_H
#define FFPLAYER_H

#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/frame.h>

/* Java holds native objects as int handles, > 0; 0 is no object. */
int handle_put(void *object);
void *handle_get(int handle);
void handle_remove(int handle);

/* Opens the first stream of the type in the file and its decoder. */
int open_decoder(const char *path, enum AVMediaType type, AVFormatContext **fmt,
                 AVCodecContext **dec, int *stream);

/* The decoder's next frame of the stream, read from the file as it needs; 0, or < 0 at the end. */
int decode_next(AVFormatContext *fmt, AVCodecContext *dec, AVPacket *pkt, int stream, AVFrame *frame);

/* The stream's length in milliseconds, or the file's where the stream gives none. */
int64_t stream_length_ms(AVFormatContext *fmt, int stream);

typedef struct AudioGrabber AudioGrabber;

/* The next frame of the grabber's filtered sound: signed 16-bit, interleaved, at its sample
 * rate and channel count. Returns 0, or AVERROR_EOF at its end. */
int audio_grabber_pull(AudioGrabber *grabber, AVFrame *out);
int audio_grabber_sample_rate(AudioGrabber *grabber);
int audio_grabber_channels(AudioGrabber *grabber);

#endif

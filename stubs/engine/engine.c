/*
 * Stand-in for the native media engine (libQPlayer.so) that MediaPlayer drives through JNI.
 * It is not the real engine: it has no demuxers, decoders or renderer. It plays two plain formats,
 * a 16-bit PCM WAV file (audio) and a YUV4MPEG2 4:2:0 stream (.y4m, video), from a local path, a
 * file:// URL or an http:// URL, on a real-time clock, and hands their PCM and frames to Java as
 * the real engine does. The surface it is given is kept, and nothing is drawn on it.
 * Each handle has its own thread; every event, PCM piece and frame reaches Java from there.
 * Each native call prints one line on stderr.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/stat.h>

#define ENGINE_VERSION 16842833
#define FLAG_HW_DECODE 16777216
#define ERR_UNREACHABLE (-2147483632)

enum {
	EV_FIRST_BYTE = 285212675, EV_RESOLVING = 285212676, EV_RESOLVED = 285212677, EV_CONNECTED = 285212688,
	EV_READ_ALL = 285212768, EV_READ_PERCENT = 285212769, EV_LENGTH = 285212770, EV_METADATA = 285278214,
	EV_HW_DECODE_FAILED = 335544321, EV_AUDIO_RENDER = 353370113, EV_AUDIO_FORMAT = 353370115,
	EV_AUDIO_START = 353370116, EV_VIDEO_RENDER = 354418689, EV_VIDEO_SIZE = 354418691, EV_VIDEO_START = 354418692,
	EV_PREPARED = 369098753, EV_OPEN_FAILED = 369098754, EV_SEEK_DONE = 369098757, EV_SEEK_FAILED = 369098758,
	EV_END = 369098759, EV_VIDEO_FPS = 402653188, EV_AUDIO_BITRATE = 402653191
};

enum {
	PARAM_AUDIO_TIMESTAMP = 285212787, PARAM_VIDEO_TIMESTAMP = 285212788, PARAM_HEADERS = 285213189,
	PARAM_CAPTURE = 285213456, PARAM_VIDEO_DATA = 285213488, PARAM_LOOPING = 285213504, PARAM_VERSION = 272
};

enum { NONE, WAV, Y4M };

typedef struct param {
	struct param *next;
	int id, ival;
	char *text;
} param;

typedef struct player {
	struct player *next;
	JavaVM *vm;
	jclass cls;
	jobject weak, surface;
	jmethodID post_event, video_data, audio_data;
	int flags;
	pthread_t thread;
	pthread_mutex_t lock;
	pthread_cond_t cond;
	int quit;
	char *open_path;
	param *params;
	int events[16][2], nevents, capture;
	/* the open media: only the thread replaces it */
	int kind;
	unsigned char *data;
	long size, pcm_offset, pcm_length, frame_size, frames, *frame_offsets;
	int rate, channels, width, height, fps_num, fps_den;
	/* the clock */
	int playing, started;
	long base_ms, start_ms, duration_ms, next_unit;
} player;

static pthread_mutex_t players_lock = PTHREAD_MUTEX_INITIALIZER;
static player *players;

static long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static player *find(jlong handle) {
	player *p;
	pthread_mutex_lock(&players_lock);
	for (p = players; p && (jlong) (intptr_t) p != handle; p = p->next);
	pthread_mutex_unlock(&players_lock);
	if (!p) {
		fprintf(stderr, "engine stub: no handle %lld\n", (long long) handle);
	}
	return p;
}

static param *get_param(player *p, int id) {
	param *e;
	for (e = p->params; e && e->id != id; e = e->next);
	return e;
}

/* Called with the lock held; the thread posts it without the lock. */
static void queue_event(player *p, int what, int arg1) {
	if (p->nevents < 16) {
		p->events[p->nevents][0] = what;
		p->events[p->nevents++][1] = arg1;
	}
	pthread_cond_signal(&p->cond);
}

static long position(player *p) {
	long pos = p->base_ms + (p->playing ? now_ms() - p->start_ms : 0);
	return pos < p->duration_ms ? pos : p->duration_ms;
}

/* The PCM byte or video frame that plays at pos. */
static long unit_at(player *p, long pos) {
	if (p->kind == WAV) {
		return pos * p->rate / 1000 * p->channels * 2;
	}
	return pos * p->fps_num / (1000L * p->fps_den);
}

static void check(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void post(player *p, JNIEnv *env, int what, int arg1, int arg2, const char *text) {
	jstring obj = text ? (*env)->NewStringUTF(env, text) : NULL;
	(*env)->CallStaticVoidMethod(env, p->cls, p->post_event, p->weak, what, arg1, arg2, obj);
	check(env);
	if (obj) {
		(*env)->DeleteLocalRef(env, obj);
	}
}

static void post_data(player *p, JNIEnv *env, const unsigned char *bytes, long n, long ts, int type) {
	jbyteArray array = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *) bytes);
	if (type < 0) {
		(*env)->CallStaticVoidMethod(env, p->cls, p->audio_data, p->weak, array, (jint) n, (jlong) ts);
	} else {
		(*env)->CallStaticVoidMethod(env, p->cls, p->video_data, p->weak, array, (jint) n, (jlong) ts, type);
	}
	check(env);
	(*env)->DeleteLocalRef(env, array);
}

/* Connects to an http:// URL and sends one GET with the headers that MediaPlayer set; -1 when
 * the server can't be reached. */
static int http_connect(player *p, JNIEnv *env, const char *url, long t0) {
	char host[256], port[8] = "80", addr[64], request[8192];
	const char *rest = url + 7, *path = strchr(rest, '/');
	size_t host_len = path ? (size_t) (path - rest) : strlen(rest);
	struct addrinfo hints = {0}, *res;
	char *colon;
	param *headers;
	int fd;

	if (host_len >= sizeof(host)) {
		return -1;
	}
	memcpy(host, rest, host_len);
	host[host_len] = 0;
	if ((colon = strchr(host, ':'))) {
		*colon = 0;
		snprintf(port, sizeof(port), "%s", colon + 1);
	}
	post(p, env, EV_RESOLVING, (int) (now_ms() - t0), 0, NULL);
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0) {
		return -1;
	}
	if (res->ai_family == AF_INET) {
		inet_ntop(AF_INET, &((struct sockaddr_in *) res->ai_addr)->sin_addr, addr, sizeof(addr));
	} else {
		inet_ntop(AF_INET6, &((struct sockaddr_in6 *) res->ai_addr)->sin6_addr, addr, sizeof(addr));
	}
	post(p, env, EV_RESOLVED, (int) (now_ms() - t0), 0, addr);
	fd = socket(res->ai_family, SOCK_STREAM, 0);
	if (fd < 0 || connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
		freeaddrinfo(res);
		if (fd >= 0) {
			close(fd);
		}
		return -1;
	}
	freeaddrinfo(res);
	post(p, env, EV_CONNECTED, (int) (now_ms() - t0), 0, NULL);
	pthread_mutex_lock(&p->lock);
	headers = get_param(p, PARAM_HEADERS);
	snprintf(request, sizeof(request), "GET %s HTTP/1.0\r\nHost: %.*s\r\n%sConnection: close\r\n\r\n",
			path ? path : "/", (int) host_len, rest, headers && headers->text ? headers->text : "");
	pthread_mutex_unlock(&p->lock);
	if (write(fd, request, strlen(request)) != (ssize_t) strlen(request)) {
		close(fd);
		return -1;
	}
	return fd;
}

/* Reads the whole source into *out, posting the length and the percent read. */
static long read_source(player *p, JNIEnv *env, const char *path, unsigned char **out) {
	long t0 = now_ms(), length = -1, got = 0, cap = 65536, n, percent = -1;
	unsigned char *buf = malloc(cap), *body;
	int fd, http = strncmp(path, "http://", 7) == 0;
	struct stat st;

	if (http) {
		fd = http_connect(p, env, path, t0);
	} else {
		fd = open(strncmp(path, "file://", 7) == 0 ? path + 7 : path, O_RDONLY);
		if (fd >= 0 && fstat(fd, &st) == 0) {
			length = st.st_size;
		}
	}
	if (fd < 0) {
		free(buf);
		return -1;
	}
	if (http) {
		/* The status line and the headers, up to the blank line. */
		while ((body = memmem(buf, got, "\r\n\r\n", 4)) == NULL) {
			if (got == cap || (n = read(fd, buf + got, cap - got)) <= 0) {
				goto fail;
			}
			if (got == 0) {
				post(p, env, EV_FIRST_BYTE, (int) (now_ms() - t0), 0, NULL);
			}
			got += n;
		}
		if (got < 12 || strncmp((char *) buf + 9, "200", 3) != 0) {
			goto fail;
		}
		*body = 0;
		char *cl = strcasestr((char *) buf, "\r\nContent-Length:");
		if (cl) {
			length = atol(cl + 17);
		}
		body += 4;
		got -= body - buf;
		memmove(buf, body, got);
	}
	if (length >= 0) {
		post(p, env, EV_LENGTH, (int) length, 0, NULL);
	}
	for (;;) {
		if (length > 0 && got * 100 / length != percent) {
			percent = got * 100 / length;
			post(p, env, EV_READ_PERCENT, (int) percent, 0, NULL);
		}
		if (got == cap) {
			buf = realloc(buf, cap *= 2);
		}
		n = read(fd, buf + got, cap - got < 4096 ? cap - got : 4096);
		if (n < 0) {
			goto fail;
		}
		if (n == 0) {
			break;
		}
		got += n;
	}
	close(fd);
	if (length < 0) {
		post(p, env, EV_LENGTH, (int) got, 0, NULL);
		post(p, env, EV_READ_PERCENT, 100, 0, NULL);
	}
	post(p, env, EV_READ_ALL, 0, 0, NULL);
	*out = buf;
	return got;
fail:
	close(fd);
	free(buf);
	return -1;
}

static unsigned int le(const unsigned char *b, int n) {
	unsigned int v = 0;
	while (n--) {
		v = v << 8 | b[n];
	}
	return v;
}

/* Fills in a WAV's format; 0 when it is 16-bit PCM. */
static int parse_wav(player *p) {
	long at = 12;
	int fmt = 0;
	if (p->size < 12 || memcmp(p->data, "RIFF", 4) || memcmp(p->data + 8, "WAVE", 4)) {
		return -1;
	}
	while (at + 8 <= p->size) {
		long len = le(p->data + at + 4, 4);
		if (!memcmp(p->data + at, "fmt ", 4) && len >= 16) {
			fmt = le(p->data + at + 8, 2) == 1 && le(p->data + at + 22, 2) == 16;
			p->channels = le(p->data + at + 10, 2);
			p->rate = le(p->data + at + 12, 4);
		} else if (!memcmp(p->data + at, "data", 4)) {
			p->pcm_offset = at + 8;
			p->pcm_length = len < p->size - at - 8 ? len : p->size - at - 8;
			p->pcm_length -= p->pcm_length % (p->channels * 2 > 0 ? p->channels * 2 : 1);
			if (!fmt || p->rate <= 0 || p->channels <= 0) {
				return -1;
			}
			p->kind = WAV;
			p->duration_ms = p->pcm_length * 1000L / (p->rate * p->channels * 2L);
			return 0;
		}
		at += 8 + len + (len & 1);
	}
	return -1;
}

/* Fills in a Y4M stream's header and its frames; 0 when it is 4:2:0. */
static int parse_y4m(player *p, char *meta, size_t meta_size) {
	char header[256], *tok, *save;
	unsigned char *end = memchr(p->data, '\n', p->size);
	long at, count = 0;
	if (!end || p->size < 10 || memcmp(p->data, "YUV4MPEG2 ", 10) || end - p->data >= (long) sizeof(header)) {
		return -1;
	}
	memcpy(header, p->data, end - p->data);
	header[end - p->data] = 0;
	p->fps_num = 25;
	p->fps_den = 1;
	for (tok = strtok_r(header + 10, " ", &save); tok; tok = strtok_r(NULL, " ", &save)) {
		if (*tok == 'W') {
			p->width = atoi(tok + 1);
		} else if (*tok == 'H') {
			p->height = atoi(tok + 1);
		} else if (*tok == 'F') {
			sscanf(tok + 1, "%d:%d", &p->fps_num, &p->fps_den);
		} else if (*tok == 'C' && strncmp(tok + 1, "420", 3) != 0) {
			return -1;
		}
	}
	if (p->width <= 0 || p->height <= 0 || p->fps_num <= 0 || p->fps_den <= 0) {
		return -1;
	}
	p->frame_size = (long) p->width * p->height + 2L * ((p->width + 1) / 2) * ((p->height + 1) / 2);
	for (at = end - p->data + 1; at + 5 < p->size && !memcmp(p->data + at, "FRAME", 5); count++) {
		unsigned char *nl = memchr(p->data + at, '\n', p->size - at);
		if (!nl || nl - p->data + 1 + p->frame_size > p->size) {
			break;
		}
		p->frame_offsets = realloc(p->frame_offsets, (count + 1) * sizeof(long));
		p->frame_offsets[count] = nl - p->data + 1;
		at = p->frame_offsets[count] + p->frame_size;
	}
	p->frames = count;
	p->kind = Y4M;
	p->duration_ms = count * 1000L * p->fps_den / p->fps_num;
	snprintf(meta, meta_size, "{\"format\":\"YUV4MPEG2\",\"width\":\"%d\",\"height\":\"%d\",\"fps\":\"%d:%d\",\"frames\":\"%ld\"}",
			p->width, p->height, p->fps_num, p->fps_den, count);
	return 0;
}

static void open_media(player *p, JNIEnv *env, const char *path) {
	unsigned char *data = NULL;
	char meta[512];
	long size = read_source(p, env, path, &data);
	int ok;

	if (size < 0) {
		post(p, env, EV_OPEN_FAILED, ERR_UNREACHABLE, 0, NULL);
		return;
	}
	pthread_mutex_lock(&p->lock);
	free(p->data);
	free(p->frame_offsets);
	p->frame_offsets = NULL;
	p->data = data;
	p->size = size;
	p->kind = NONE;
	p->width = p->height = 0;
	ok = parse_wav(p) == 0 || parse_y4m(p, meta, sizeof(meta)) == 0;
	pthread_mutex_unlock(&p->lock);
	if (!ok) {
		post(p, env, EV_OPEN_FAILED, -1, 0, NULL);
		return;
	}
	if (p->kind == WAV) {
		snprintf(meta, sizeof(meta), "{\"format\":\"WAVE\",\"sample_rate\":\"%d\",\"channels\":\"%d\",\"bits_per_sample\":\"16\"}",
				p->rate, p->channels);
		post(p, env, EV_AUDIO_FORMAT, p->rate, p->channels, NULL);
		post(p, env, EV_AUDIO_BITRATE, p->rate * p->channels * 16, 0, NULL);
	} else if (p->flags & FLAG_HW_DECODE) {
		/* There is no hardware decoder here: the open stops. */
		pthread_mutex_lock(&p->lock);
		p->kind = NONE;
		pthread_mutex_unlock(&p->lock);
		post(p, env, EV_HW_DECODE_FAILED, 0, 0, NULL);
		return;
	} else {
		post(p, env, EV_VIDEO_SIZE, p->width, p->height, NULL);
		post(p, env, EV_VIDEO_FPS, p->fps_num / p->fps_den, 0, NULL);
	}
	post(p, env, EV_METADATA, 0, 0, meta);
	post(p, env, EV_PREPARED, 0, 0, NULL);
}

/* Hands on what has played since the last call: PCM in 20 ms pieces, or frames; then the end. */
static void play_on(player *p, JNIEnv *env) {
	long pos = position(p), target = unit_at(p, pos), unit, piece;
	int video_data = get_param(p, PARAM_VIDEO_DATA) != NULL, end = pos >= p->duration_ms;
	param *looping = get_param(p, PARAM_LOOPING);

	if (end) {
		target = p->kind == WAV ? p->pcm_length : p->frames;
	} else if (p->kind == Y4M) {
		target++;
	}
	while (p->next_unit < target && p->playing) {
		unit = p->next_unit;
		if (p->kind == WAV) {
			piece = unit_at(p, 20);
			piece = piece < target - unit ? piece : target - unit;
			p->next_unit += piece;
			pthread_mutex_unlock(&p->lock);
			post_data(p, env, p->data + p->pcm_offset + unit, piece, unit * 1000 / (p->rate * p->channels * 2L), -1);
		} else {
			p->next_unit++;
			pthread_mutex_unlock(&p->lock);
			if (video_data) {
				post_data(p, env, p->data + p->frame_offsets[unit], p->frame_size, unit * 1000 * p->fps_den / p->fps_num, 0);
			}
		}
		pthread_mutex_lock(&p->lock);
	}
	if (end && p->playing) {
		if (looping && looping->ival == 1) {
			p->base_ms = 0;
			p->start_ms = now_ms();
			p->next_unit = 0;
		} else {
			p->playing = 0;
			p->base_ms = p->duration_ms;
		}
		queue_event(p, EV_END, p->playing);
	}
}

static void *run(void *arg) {
	player *p = arg;
	JNIEnv *env;
	struct timespec until;
	int events[16][2], n, i;

	(*p->vm)->AttachCurrentThread(p->vm, (void **) &env, NULL);
	pthread_mutex_lock(&p->lock);
	while (!p->quit) {
		if (p->nevents) {
			n = p->nevents;
			memcpy(events, p->events, sizeof(events));
			p->nevents = 0;
			pthread_mutex_unlock(&p->lock);
			for (i = 0; i < n; i++) {
				post(p, env, events[i][0], events[i][1], 0, NULL);
			}
			pthread_mutex_lock(&p->lock);
		} else if (p->open_path) {
			char *path = p->open_path;
			p->open_path = NULL;
			pthread_mutex_unlock(&p->lock);
			open_media(p, env, path);
			free(path);
			pthread_mutex_lock(&p->lock);
		} else if (p->capture) {
			p->capture = 0;
			if (p->kind == Y4M && p->frames > 0) {
				long pos = position(p), frame = unit_at(p, pos);
				frame = frame < p->frames ? frame : p->frames - 1;
				pthread_mutex_unlock(&p->lock);
				post_data(p, env, p->data + p->frame_offsets[frame], p->frame_size, pos, 16);
				pthread_mutex_lock(&p->lock);
			}
		} else if (p->playing) {
			play_on(p, env);
			if (p->playing && !p->nevents && !p->capture && !p->open_path && !p->quit) {
				clock_gettime(CLOCK_REALTIME, &until);
				until.tv_nsec += 10000000L;
				if (until.tv_nsec >= 1000000000L) {
					until.tv_sec++;
					until.tv_nsec -= 1000000000L;
				}
				pthread_cond_timedwait(&p->cond, &p->lock, &until);
			}
		} else {
			pthread_cond_wait(&p->cond, &p->lock);
		}
	}
	pthread_mutex_unlock(&p->lock);
	(*p->vm)->DetachCurrentThread(p->vm);
	return NULL;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_##name

JNI(jlong, nativeInit)(JNIEnv *env, jobject thiz, jobject weak, jstring so_path, jint flags, jboolean native_ctl) {
	player *p = calloc(1, sizeof(player));
	jclass cls = (*env)->FindClass(env, "com/qiniu/qplayer/mediaEngine/MediaPlayer");

	(*env)->GetJavaVM(env, &p->vm);
	p->cls = (*env)->NewGlobalRef(env, cls);
	p->weak = (*env)->NewGlobalRef(env, weak);
	p->post_event = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
	p->video_data = (*env)->GetStaticMethodID(env, cls, "videoDataFromNative", "(Ljava/lang/Object;[BIJI)V");
	p->audio_data = (*env)->GetStaticMethodID(env, cls, "audioDataFromNative", "(Ljava/lang/Object;[BIJ)V");
	p->flags = flags;
	pthread_mutex_init(&p->lock, NULL);
	pthread_cond_init(&p->cond, NULL);
	pthread_create(&p->thread, NULL, run, p);
	pthread_mutex_lock(&players_lock);
	p->next = players;
	players = p;
	pthread_mutex_unlock(&players_lock);
	fprintf(stderr, "engine stub %p: init flags=%d\n", (void *) p, flags);
	return (jlong) (intptr_t) p;
}

JNI(jint, nativeUninit)(JNIEnv *env, jobject thiz, jlong handle) {
	player *p = find(handle), **link;
	param *e;
	if (!p) {
		return -1;
	}
	pthread_mutex_lock(&players_lock);
	for (link = &players; *link != p; link = &(*link)->next);
	*link = p->next;
	pthread_mutex_unlock(&players_lock);
	pthread_mutex_lock(&p->lock);
	p->quit = 1;
	pthread_cond_signal(&p->cond);
	pthread_mutex_unlock(&p->lock);
	pthread_join(p->thread, NULL);
	while ((e = p->params)) {
		p->params = e->next;
		free(e->text);
		free(e);
	}
	(*env)->DeleteGlobalRef(env, p->cls);
	(*env)->DeleteGlobalRef(env, p->weak);
	if (p->surface) {
		(*env)->DeleteGlobalRef(env, p->surface);
	}
	free(p->open_path);
	free(p->data);
	free(p->frame_offsets);
	fprintf(stderr, "engine stub %p: uninit\n", (void *) p);
	free(p);
	return 0;
}

JNI(jint, nativeSetView)(JNIEnv *env, jobject thiz, jlong handle, jobject surface) {
	player *p = find(handle);
	if (!p) {
		return -1;
	}
	pthread_mutex_lock(&p->lock);
	if (p->surface) {
		(*env)->DeleteGlobalRef(env, p->surface);
	}
	p->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
	pthread_mutex_unlock(&p->lock);
	fprintf(stderr, "engine stub %p: setView %s\n", (void *) p, surface ? "surface" : "null");
	return 0;
}

JNI(jint, nativeOpen)(JNIEnv *env, jobject thiz, jlong handle, jstring path, jint fast_open) {
	player *p = find(handle);
	const char *chars;
	if (!p) {
		return -1;
	}
	chars = (*env)->GetStringUTFChars(env, path, NULL);
	fprintf(stderr, "engine stub %p: open %s fast=%d\n", (void *) p, chars, fast_open);
	pthread_mutex_lock(&p->lock);
	free(p->open_path);
	p->open_path = strdup(chars);
	p->playing = p->started = 0;
	p->base_ms = p->next_unit = 0;
	pthread_cond_signal(&p->cond);
	pthread_mutex_unlock(&p->lock);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	return 0;
}

JNI(jint, nativePlay)(JNIEnv *env, jobject thiz, jlong handle) {
	player *p = find(handle);
	if (!p) {
		return -1;
	}
	fprintf(stderr, "engine stub %p: play\n", (void *) p);
	pthread_mutex_lock(&p->lock);
	if (p->kind != NONE && !p->playing) {
		if (p->base_ms >= p->duration_ms) {
			p->base_ms = p->next_unit = 0;
		}
		p->start_ms = now_ms();
		p->playing = 1;
		if (!p->started) {
			p->started = 1;
			queue_event(p, p->kind == WAV ? EV_AUDIO_START : EV_VIDEO_START, 0);
			queue_event(p, p->kind == WAV ? EV_AUDIO_RENDER : EV_VIDEO_RENDER, 0);
		}
		pthread_cond_signal(&p->cond);
	}
	pthread_mutex_unlock(&p->lock);
	return 0;
}

JNI(jint, nativePause)(JNIEnv *env, jobject thiz, jlong handle) {
	player *p = find(handle);
	if (!p) {
		return -1;
	}
	fprintf(stderr, "engine stub %p: pause\n", (void *) p);
	pthread_mutex_lock(&p->lock);
	p->base_ms = position(p);
	p->playing = 0;
	pthread_mutex_unlock(&p->lock);
	return 0;
}

JNI(jint, nativeStop)(JNIEnv *env, jobject thiz, jlong handle) {
	player *p = find(handle);
	if (!p) {
		return -1;
	}
	fprintf(stderr, "engine stub %p: stop\n", (void *) p);
	pthread_mutex_lock(&p->lock);
	p->playing = 0;
	p->base_ms = p->next_unit = 0;
	pthread_mutex_unlock(&p->lock);
	return 0;
}

JNI(jlong, nativeGetPos)(JNIEnv *env, jobject thiz, jlong handle) {
	player *p = find(handle);
	long pos;
	if (!p) {
		return -1;
	}
	pthread_mutex_lock(&p->lock);
	pos = position(p);
	pthread_mutex_unlock(&p->lock);
	fprintf(stderr, "engine stub %p: getPos %ld\n", (void *) p, pos);
	return pos;
}

JNI(jint, nativeSetPos)(JNIEnv *env, jobject thiz, jlong handle, jlong pos) {
	player *p = find(handle);
	if (!p) {
		return -1;
	}
	fprintf(stderr, "engine stub %p: setPos %lld\n", (void *) p, (long long) pos);
	pthread_mutex_lock(&p->lock);
	if (p->kind != NONE && pos >= 0 && pos <= p->duration_ms) {
		p->base_ms = pos;
		p->start_ms = now_ms();
		p->next_unit = unit_at(p, pos);
		queue_event(p, EV_SEEK_DONE, 0);
	} else {
		queue_event(p, EV_SEEK_FAILED, 0);
	}
	pthread_mutex_unlock(&p->lock);
	return 0;
}

JNI(jlong, nativeGetDuration)(JNIEnv *env, jobject thiz, jlong handle) {
	player *p = find(handle);
	if (!p) {
		return -1;
	}
	fprintf(stderr, "engine stub %p: getDuration %ld\n", (void *) p, p->duration_ms);
	return p->duration_ms;
}

JNI(jint, nativeGetParam)(JNIEnv *env, jobject thiz, jlong handle, jint opt, jint arg, jobject value) {
	player *p = find(handle);
	param *e;
	int result;
	if (!p) {
		return -1;
	}
	pthread_mutex_lock(&p->lock);
	if (opt == PARAM_VERSION) {
		result = ENGINE_VERSION;
	} else if (opt == PARAM_AUDIO_TIMESTAMP || opt == PARAM_VIDEO_TIMESTAMP) {
		result = position(p);
	} else {
		/* -1 for an id that no int was set for */
		result = (e = get_param(p, opt)) ? e->ival : -1;
	}
	pthread_mutex_unlock(&p->lock);
	fprintf(stderr, "engine stub %p: getParam %d = %d\n", (void *) p, opt, result);
	return result;
}

JNI(jint, nativeSetParam)(JNIEnv *env, jobject thiz, jlong handle, jint opt, jint arg, jobject value) {
	player *p = find(handle);
	char text[4096] = "";
	param *e;
	if (!p) {
		return -1;
	}
	if (value == NULL) {
		snprintf(text, sizeof(text), "%d", arg);
	} else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "java/lang/String"))) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(text, sizeof(text), "%s", chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	} else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "java/lang/Long"))) {
		jmethodID long_value = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Long"), "longValue", "()J");
		snprintf(text, sizeof(text), "%lld", (long long) (*env)->CallLongMethod(env, value, long_value));
	} else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "[I"))) {
		jint *ints = (*env)->GetIntArrayElements(env, value, NULL);
		int i, n = (*env)->GetArrayLength(env, value);
		for (i = 0; i < n; i++) {
			snprintf(text + strlen(text), sizeof(text) - strlen(text), i ? ",%d" : "%d", ints[i]);
		}
		(*env)->ReleaseIntArrayElements(env, value, ints, JNI_ABORT);
	} else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "[B"))) {
		snprintf(text, sizeof(text), "%d bytes", (*env)->GetArrayLength(env, value));
	}
	fprintf(stderr, "engine stub %p: setParam %d = %s\n", (void *) p, opt, text);
	pthread_mutex_lock(&p->lock);
	if (!(e = get_param(p, opt))) {
		e = calloc(1, sizeof(param));
		e->id = opt;
		e->ival = -1;
		e->next = p->params;
		p->params = e;
	}
	if (value == NULL) {
		e->ival = arg;
	}
	free(e->text);
	e->text = strdup(text);
	if (opt == PARAM_CAPTURE) {
		p->capture = 1;
		pthread_cond_signal(&p->cond);
	}
	pthread_mutex_unlock(&p->lock);
	return 0;
}

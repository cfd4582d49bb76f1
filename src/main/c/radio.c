/*
 * radio: the native decoder behind fm.anon.player.Decoder.
 *
 * One decoder state per process, guarded by one mutex. The decode thread calls
 * fillBuffer, which reads a station stream (HTTP with ICY metadata, MP3 via
 * libmpg123 or AAC ADTS via libfaad) or a local MP3 file and hands out 44100 Hz
 * interleaved stereo 16-bit samples. The network is read outside the mutex, so
 * the UI (setVolume, setOutPath, isOut, ...) and the wallpaper (lights) never
 * wait for it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <math.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <mpg123.h>
#include <neaacdec.h>

#define HOST "radio.example"
#define RATE 44100
#define TIMEOUT 5          /* seconds, for connect, send and receive */
#define LEVEL_BLOCK 1024   /* output samples per light level */
#define LEVELS 1024        /* recent light levels kept */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* stream */
static char mount[256];        /* "" when no station is selected */
static int sock = -1;
static int busy;               /* fillBuffer is on the network, outside the lock */
static unsigned gen;           /* bumped whenever the stream is dropped */
static char hdr[4097];         /* response headers while they arrive */
static int hdrlen, in_headers;
static int metaint, audio_left, meta_len = -1, meta_pos;
static char meta[16 * 255 + 1];
static char tag[16 * 255 + 1];
static int tag_new;

/* local file */
static FILE *file;
static int file_size, file_offset;

/* recording */
static FILE *rec;
static int rec_state;          /* isOut: 1 writing, 0 not, -1 open failed */

/* decoding */
static int is_aac;
static mpg123_handle *mh;
static long mp3_rate = RATE;
static int mp3_channels = 2;
static NeAACDecHandle aac;
static int aac_ready;
static unsigned char aacbuf[16384];
static int aaclen;
static double rs_pos;          /* next output frame, in input frames; -1 is rs_prev */
static short rs_prev[2];
static int rs_have_prev;

/* output */
static short *out;
static int outlen, outcap;
static int volume = 512;

/* lights */
static int light_cols, light_rows;
static int levels[LEVELS];
static int level_pos, level_count;
static double level_sum;
static int level_n;

/* ---- output and resampling ---- */

static void out_push(short l, short r)
{
	if (outlen + 2 > outcap) {
		int cap = outcap ? outcap * 2 : 65536;
		short *p = realloc(out, cap * sizeof *out);
		if (!p)
			return;
		out = p;
		outcap = cap;
	}
	out[outlen++] = l;
	out[outlen++] = r;
}

/* Appends decoded PCM as 44100 Hz stereo: mono is doubled, other rates are
 * linearly interpolated (the last frame is kept to join the next chunk). */
static void emit(const short *pcm, int frames, int channels, long rate)
{
	double step = (double)rate / RATE;
	int i;

	if (frames <= 0 || channels <= 0 || rate <= 0)
		return;
	if (rate == RATE) {
		for (i = 0; i < frames; i++)
			out_push(pcm[i * channels], pcm[i * channels + (channels > 1)]);
		return;
	}
	if (!rs_have_prev) {
		rs_prev[0] = pcm[0];
		rs_prev[1] = pcm[channels > 1];
		rs_have_prev = 1;
	}
	while (rs_pos < frames - 1) {
		int k = (int)floor(rs_pos);
		double f = rs_pos - k;
		const short *b = pcm + (k + 1) * channels;
		short a0 = k < 0 ? rs_prev[0] : pcm[k * channels];
		short a1 = k < 0 ? rs_prev[1] : pcm[k * channels + (channels > 1)];
		out_push((short)(a0 + (b[0] - a0) * f),
			 (short)(a1 + (b[channels > 1] - a1) * f));
		rs_pos += step;
	}
	rs_pos -= frames;
	rs_prev[0] = pcm[(frames - 1) * channels];
	rs_prev[1] = pcm[(frames - 1) * channels + (channels > 1)];
}

/* ---- decoders ---- */

static void reset_decode(int aac_mode)
{
	is_aac = aac_mode;
	if (!mh) {
		const long *rates;
		size_t n, i;
		mpg123_init();
		mh = mpg123_new(NULL, NULL);
		mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
		mpg123_format_none(mh);
		mpg123_rates(&rates, &n);
		for (i = 0; i < n; i++)
			mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
	}
	mpg123_open_feed(mh);
	if (aac)
		NeAACDecClose(aac);
	aac = NULL;
	aac_ready = 0;
	aaclen = 0;
	rs_pos = 0;
	rs_have_prev = 0;
	outlen = 0;
}

static void mp3_decode(const unsigned char *p, int n)
{
	short pcm[8192];
	size_t got;
	int r;

	mpg123_feed(mh, p, n);
	do {
		r = mpg123_read(mh, pcm, sizeof pcm, &got);
		if (r == MPG123_NEW_FORMAT) {
			int enc;
			mpg123_getformat(mh, &mp3_rate, &mp3_channels, &enc);
		}
		if (got)
			emit(pcm, got / (2 * mp3_channels), mp3_channels, mp3_rate);
	} while (r == MPG123_OK || r == MPG123_NEW_FORMAT);
}

static void aac_skip(int n)
{
	memmove(aacbuf, aacbuf + n, aaclen - n);
	aaclen -= n;
}

/* ADTS frames are collected whole, then handed to faad one at a time. */
static void aac_decode(const unsigned char *p, int n)
{
	while (n > 0) {
		int k = n < (int)sizeof aacbuf - aaclen ? n : (int)sizeof aacbuf - aaclen;
		memcpy(aacbuf + aaclen, p, k);
		aaclen += k;
		p += k;
		n -= k;

		while (aaclen >= 7) {
			unsigned char *b = aacbuf;
			int flen = ((b[3] & 3) << 11) | (b[4] << 3) | (b[5] >> 5);
			NeAACDecFrameInfo info;
			short *pcm;

			if (b[0] != 0xFF || (b[1] & 0xF6) != 0xF0 || flen < 7) {
				aac_skip(1);    /* not a frame start: resync */
				continue;
			}
			if (aaclen < flen)
				break;
			if (!aac) {
				NeAACDecConfigurationPtr c;
				aac = NeAACDecOpen();
				c = NeAACDecGetCurrentConfiguration(aac);
				c->outputFormat = FAAD_FMT_16BIT;
				c->downMatrix = 1;
				NeAACDecSetConfiguration(aac, c);
			}
			if (!aac_ready) {
				unsigned long rate;
				unsigned char ch;
				if (NeAACDecInit(aac, b, flen, &rate, &ch) < 0) {
					aac_skip(1);
					continue;
				}
				aac_ready = 1;
			}
			pcm = NeAACDecDecode(aac, &info, b, flen);
			if (info.error || !pcm) {
				aac_skip(1);
				continue;
			}
			if (info.channels > 0)
				emit(pcm, info.samples / info.channels, info.channels, info.samplerate);
			aac_skip(flen);
		}
		if (aaclen == (int)sizeof aacbuf)
			aaclen = 0;     /* garbage: start over */
	}
}

static void decode(const unsigned char *p, int n)
{
	if (is_aac)
		aac_decode(p, n);
	else
		mp3_decode(p, n);
}

/* ---- stream ---- */

static int send_all(int fd, const char *p, size_t n)
{
	while (n > 0) {
		ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
		if (k <= 0)
			return -1;
		p += k;
		n -= k;
	}
	return 0;
}

/* Connects to HOST port 80 and sends the request; returns the socket or -1. */
static int http_open(const char *req, size_t len)
{
	struct addrinfo hints, *res, *ai;
	struct timeval tv = { TIMEOUT, 0 };
	int fd = -1;

	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(HOST, "80", &hints, &res) != 0)
		return -1;
	for (ai = res; ai; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	if (fd >= 0 && send_all(fd, req, len) < 0) {
		close(fd);
		fd = -1;
	}
	return fd;
}

/* Closes the stream (or has the thread reading it close it) and resets its state. */
static void drop_stream(void)
{
	if (sock >= 0) {
		if (busy)
			shutdown(sock, SHUT_RDWR);  /* wakes the reader, which closes it */
		else
			close(sock);
		sock = -1;
	}
	gen++;
	in_headers = 0;
	metaint = 0;
	meta_len = -1;
	reset_decode(0);
}

static void close_file(void)
{
	if (file)
		fclose(file);
	file = NULL;
	file_size = file_offset = 0;
}

static void parse_meta(void)
{
	char *s = strstr(meta, "StreamTitle='"), *e;

	if (!s)
		return;
	s += 13;
	e = strstr(s, "';");
	if (!e)
		e = strrchr(s, '\'');
	if (!e)
		e = s + strlen(s);
	*e = 0;
	if (strcmp(tag, s) != 0) {
		strcpy(tag, s);
		tag_new = 1;
	}
}

/* Parses the response headers; returns -1 unless the status is 200. */
static int parse_headers(void)
{
	char *line;
	int code = 0;

	if (sscanf(hdr, "%*s %d", &code) != 1 || code != 200)
		return -1;
	for (line = strchr(hdr, '\n'); line; line = strchr(line, '\n')) {
		line++;
		if (strncasecmp(line, "icy-metaint:", 12) == 0)
			metaint = atoi(line + 12);
	}
	if (metaint < 0)
		metaint = 0;
	audio_left = metaint;
	meta_len = -1;
	return 0;
}

static void audio(const unsigned char *p, int n)
{
	if (rec && fwrite(p, 1, n, rec) != (size_t)n) {
		fclose(rec);
		rec = NULL;
		rec_state = -1;
	}
	decode(p, n);
}

/* Takes bytes as received: headers, then audio with the ICY metadata cut out. */
static int stream_bytes(const unsigned char *p, int n)
{
	while (n > 0) {
		int k;
		if (in_headers) {
			if (hdrlen == (int)sizeof hdr - 1)
				return -1;
			hdr[hdrlen++] = *p++;
			n--;
			hdr[hdrlen] = 0;
			if ((hdrlen >= 4 && strcmp(hdr + hdrlen - 4, "\r\n\r\n") == 0) ||
			    (hdrlen >= 2 && strcmp(hdr + hdrlen - 2, "\n\n") == 0)) {
				in_headers = 0;
				if (parse_headers() < 0)
					return -1;
			}
		} else if (metaint == 0 || audio_left > 0) {
			k = metaint == 0 || n < audio_left ? n : audio_left;
			audio(p, k);
			audio_left -= k;
			p += k;
			n -= k;
		} else if (meta_len < 0) {
			meta_len = *p++ * 16;
			n--;
			meta_pos = 0;
			if (meta_len == 0) {
				meta_len = -1;
				audio_left = metaint;
			}
		} else {
			k = n < meta_len - meta_pos ? n : meta_len - meta_pos;
			memcpy(meta + meta_pos, p, k);
			meta_pos += k;
			p += k;
			n -= k;
			if (meta_pos == meta_len) {
				meta[meta_len] = 0;
				parse_meta();
				meta_len = -1;
				audio_left = metaint;
			}
		}
	}
	return 0;
}

/* Called with the lock held; drops it while on the network. Returns the number
 * of samples waiting, or -1 when the stream failed or none is selected. */
static int fill_from_stream(int len)
{
	unsigned char data[8192];

	while (outlen < len) {
		unsigned g = gen;
		int fd, n;

		if (!mount[0] || busy)
			return -1;
		if (sock < 0) {
			char req[512];
			int reqlen = snprintf(req, sizeof req,
				"GET /%s HTTP/1.0\r\nHost: " HOST "\r\n"
				"User-Agent: radio\r\nIcy-MetaData: 1\r\n\r\n",
				mount[0] == '/' ? mount + 1 : mount);
			size_t ml = strlen(mount);
			int aac_mode = ml >= 4 && strcmp(mount + ml - 4, ".aac") == 0;

			busy = 1;
			pthread_mutex_unlock(&lock);
			fd = http_open(req, reqlen);
			pthread_mutex_lock(&lock);
			busy = 0;
			if (g != gen) {         /* dropped meanwhile */
				if (fd >= 0)
					close(fd);
				continue;
			}
			if (fd < 0)
				return -1;
			sock = fd;
			reset_decode(aac_mode);
			in_headers = 1;
			tag[0] = 0;     /* a new stream's first title counts as new */
			hdrlen = 0;
			continue;
		}

		fd = sock;
		busy = 1;
		pthread_mutex_unlock(&lock);
		n = recv(fd, data, sizeof data, 0);
		pthread_mutex_lock(&lock);
		busy = 0;
		if (g != gen) {                 /* dropped meanwhile: ours to close */
			close(fd);
			continue;
		}
		if (n <= 0 || stream_bytes(data, n) < 0) {
			drop_stream();          /* the next call connects again */
			return -1;
		}
	}
	return outlen;
}

/* Called with the lock held; returns the samples waiting, 0 at end of file. */
static int fill_from_file(int len)
{
	unsigned char data[4096];

	while (outlen < len) {
		size_t n = fread(data, 1, sizeof data, file);
		if (n == 0)
			break;
		file_offset += n;
		decode(data, n);
	}
	return outlen;
}

/* Hands out up to len samples (whole frames) with the volume applied, and
 * keeps the light levels. */
static int deliver(JNIEnv *env, jshortArray buf, int len)
{
	int n = outlen < len ? outlen : len;
	int i;

	if (n > (*env)->GetArrayLength(env, buf))
		n = (*env)->GetArrayLength(env, buf);
	n -= n % 2;
	for (i = 0; i < n; i++) {
		int s = out[i];
		if (volume != 512) {
			s = s * volume / 512;
			s = s > 32767 ? 32767 : s < -32768 ? -32768 : s;
			out[i] = (short)s;
		}
		if (light_cols > 0) {
			level_sum += (double)s * s;
			if (++level_n == LEVEL_BLOCK) {
				double rms = sqrt(level_sum / LEVEL_BLOCK);
				int level = (int)(rms * 1000 / 16384);
				levels[level_pos] = level > 1000 ? 1000 : level;
				level_pos = (level_pos + 1) % LEVELS;
				if (level_count < LEVELS)
					level_count++;
				level_sum = 0;
				level_n = 0;
			}
		}
	}
	(*env)->SetShortArrayRegion(env, buf, 0, n, out);
	memmove(out, out + n, (outlen - n) * sizeof *out);
	outlen -= n;
	return n;
}

/* ---- JNI helpers ---- */

/* The string's UTF-8 bytes (via String.getBytes("UTF-8")), malloc'd; NULL for null. */
static int read_locked(const int *v)
{
	int r;

	pthread_mutex_lock(&lock);
	r = *v;
	pthread_mutex_unlock(&lock);
	return r;
}

static char *utf8(JNIEnv *env, jstring s)
{
	jclass cls;
	jmethodID m;
	jbyteArray b;
	jsize n;
	char *r;

	if (!s)
		return NULL;
	cls = (*env)->GetObjectClass(env, s);
	m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	b = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
	if (!b || (*env)->ExceptionCheck(env))
		return NULL;
	n = (*env)->GetArrayLength(env, b);
	r = malloc(n + 1);
	if (r) {
		(*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)r);
		r[n] = 0;
	}
	return r;
}

/* A Java string from UTF-8 bytes; invalid bytes become replacement characters. */
static jstring new_string(JNIEnv *env, const char *s)
{
	jsize n = strlen(s);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray b = (*env)->NewByteArray(env, n);

	(*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)s);
	return (*env)->NewObject(env, cls, m, b, (*env)->NewStringUTF(env, "UTF-8"));
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_initMount(JNIEnv *env, jclass c, jstring m)
{
	char *s = utf8(env, m);

	pthread_mutex_lock(&lock);
	drop_stream();
	close_file();
	snprintf(mount, sizeof mount, "%s", s ? s : "");
	pthread_mutex_unlock(&lock);
	free(s);
	return 0;
}

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_fillBuffer(JNIEnv *env, jclass c, jshortArray buf, jint len)
{
	int rc;

	pthread_mutex_lock(&lock);
	if (!buf) {                     /* close everything */
		drop_stream();
		mount[0] = 0;
		close_file();
		if (rec)
			fclose(rec);
		rec = NULL;
		rec_state = 0;
		pthread_mutex_unlock(&lock);
		return 0;
	}
	if (len <= 0)
		rc = 0;
	else if (file)
		rc = fill_from_file(len);
	else
		rc = fill_from_stream(len);
	if (rc > 0)
		rc = deliver(env, buf, len);
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jstring JNICALL Java_fm_anon_player_Decoder_getTag(JNIEnv *env, jclass c)
{
	char t[sizeof tag];

	pthread_mutex_lock(&lock);
	strcpy(t, tag);
	pthread_mutex_unlock(&lock);
	return new_string(env, t);
}

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_isNewTag(JNIEnv *env, jclass c)
{
	int r;

	pthread_mutex_lock(&lock);
	r = tag_new;
	tag_new = 0;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT void JNICALL Java_fm_anon_player_Decoder_setVolume(JNIEnv *env, jclass c, jint v)
{
	pthread_mutex_lock(&lock);
	volume = v < 0 ? 0 : v;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_fm_anon_player_Decoder_setOutPath(JNIEnv *env, jclass c, jstring path)
{
	char *p = utf8(env, path);

	pthread_mutex_lock(&lock);
	if (rec)
		fclose(rec);
	rec = NULL;
	rec_state = 0;
	if (p && p[0]) {
		rec = fopen(p, "wb");
		rec_state = rec ? 1 : -1;
	}
	pthread_mutex_unlock(&lock);
	free(p);
}

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_isOut(JNIEnv *env, jclass c)
{
	return read_locked(&rec_state);
}

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_initFile(JNIEnv *env, jclass c, jstring path)
{
	char *p = utf8(env, path);
	int r = -1;

	pthread_mutex_lock(&lock);
	drop_stream();
	mount[0] = 0;
	close_file();
	if (p && (file = fopen(p, "rb")) != NULL) {
		fseek(file, 0, SEEK_END);
		file_size = (int)ftell(file);
		fseek(file, 0, SEEK_SET);
		r = 0;
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_getFileSize(JNIEnv *env, jclass c)
{
	return read_locked(&file_size);
}

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_getFileOffset(JNIEnv *env, jclass c)
{
	return read_locked(&file_offset);
}

JNIEXPORT void JNICALL Java_fm_anon_player_Decoder_setFileOffset(JNIEnv *env, jclass c, jint n)
{
	pthread_mutex_lock(&lock);
	if (file && n != file_offset) {
		if (n < 0)
			n = 0;
		if (n > file_size)
			n = file_size;
		fseek(file, n, SEEK_SET);
		file_offset = n;
		reset_decode(0);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_fm_anon_player_Decoder_initLights(JNIEnv *env, jclass c, jintArray a, jint cols, jint rows)
{
	pthread_mutex_lock(&lock);
	light_cols = cols > 0 && rows > 0 ? cols : 0;
	light_rows = light_cols ? rows : 0;
	if (!light_cols)
		level_count = level_n = 0, level_sum = 0;
	pthread_mutex_unlock(&lock);
}

/* Green at the bottom, through yellow, to red at the top. */
static jint light_colour(int h, int rows)
{
	int t = rows > 1 ? h * 510 / (rows - 1) : 0;
	int r = t < 255 ? t : 255;
	int g = t < 255 ? 255 : 510 - t;

	return (jint)(0xFF000000u | (unsigned)r << 16 | (unsigned)g << 8);
}

JNIEXPORT void JNICALL Java_fm_anon_player_Decoder_getLights(JNIEnv *env, jclass c, jintArray a, jint cols, jint rows)
{
	int *lit, col, row;
	jint *cells;

	if (!a || cols <= 0 || rows <= 0 || (*env)->GetArrayLength(env, a) < cols * rows)
		return;
	lit = malloc(cols * sizeof *lit);
	if (!lit)
		return;
	pthread_mutex_lock(&lock);
	for (col = 0; col < cols; col++) {      /* newest at the right */
		int age = cols - 1 - col;
		int level = age < level_count ? levels[(level_pos - 1 - age + LEVELS) % LEVELS] : 0;
		lit[col] = (level * rows + 500) / 1000;
	}
	pthread_mutex_unlock(&lock);

	cells = (*env)->GetIntArrayElements(env, a, NULL);
	if (cells) {
		for (row = 0; row < rows; row++) {
			int h = rows - 1 - row;         /* height from the bottom */
			for (col = 0; col < cols; col++)
				cells[row * cols + col] = h < lit[col] ? light_colour(h, rows) : (jint)0xFF000000u;
		}
		(*env)->ReleaseIntArrayElements(env, a, cells, 0);
	}
	free(lit);
}

JNIEXPORT jint JNICALL Java_fm_anon_player_Decoder_feedbackSend(JNIEnv *env, jclass c, jstring text)
{
	static const char hex[] = "0123456789ABCDEF";
	char *msg = utf8(env, text), *body, *req, status[256];
	const unsigned char *p;
	int fd, n = 0, code = 0, len;

	if (!msg)
		return 0;
	body = malloc(strlen(msg) * 3 + 5);
	req = malloc(strlen(msg) * 3 + 256);
	if (!body || !req) {
		free(msg);
		free(body);
		free(req);
		return 0;
	}
	len = sprintf(body, "msg=");
	for (p = (const unsigned char *)msg; *p; p++) {
		if ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') ||
		    (*p >= '0' && *p <= '9') || strchr("-_.~", *p))
			body[len++] = *p;
		else if (*p == ' ')
			body[len++] = '+';
		else {
			body[len++] = '%';
			body[len++] = hex[*p >> 4];
			body[len++] = hex[*p & 15];
		}
	}
	body[len] = 0;
	len = sprintf(req, "POST /feedback HTTP/1.0\r\nHost: " HOST "\r\n"
		"Content-Type: application/x-www-form-urlencoded\r\n"
		"Content-Length: %d\r\n\r\n%s", len, body);
	fd = http_open(req, len);
	if (fd >= 0) {
		while (n < (int)sizeof status - 1 && !memchr(status, '\n', n)) {
			int k = recv(fd, status + n, sizeof status - 1 - n, 0);
			if (k <= 0)
				break;
			n += k;
		}
		status[n] = 0;
		if (sscanf(status, "HTTP/%*s %d", &code) != 1)
			code = 0;
		close(fd);
	}
	free(msg);
	free(body);
	free(req);
	return code == 200;
}

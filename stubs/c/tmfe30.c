/*
 * Stand-in for the native speech engine tmfe30, which can't be had here. It serves the native
 * methods of cn.zalravan.libtmfe.test.JNI with a plain engine:
 * - a parameter table that mfeSetParam writes and mfeGetParam reads;
 * - encoding: a 4-byte header after mfeOpen, then 20 bytes for each whole 80 samples sent, in a
 *   2-bit adaptive delta code (4 samples a byte); samples left over wait for the next ones;
 * - decoding: the same code, 20 bytes into 80 samples, with its state kept per stream id;
 * - speech detection on 16 ms frames: a frame is speech when its mean level is over SPEECH_LEVEL;
 *   speech ends after param 3 silent frames, or after param 9 speech frames when param 10 is 1.
 * Built by the pom with gcc into libtmfe30.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNIEXPORT jint JNICALL Java_cn_zalravan_libtmfe_test_JNI_##name
#define PARAMS 64
#define DECODERS 16
#define BLOCK_SAMPLES 80
#define BLOCK_BYTES 20
#define MIN_STEP 16
#define MAX_STEP 8192
#define SPEECH_LEVEL 500

typedef struct { int pred, step; } Codec;

/* Format 2 (not 1, which is plain PCM), then the block's size in bytes and in samples. */
static const jbyte HEADER[4] = {2, 0, BLOCK_BYTES, BLOCK_SAMPLES};

static int params[PARAMS];
static int inited, opened, started, frameLen = 128;

static Codec enc, dec[DECODERS];
static short pending[BLOCK_SAMPLES];
static int npending, headerDue;
static jbyte *coded;
static int ncoded, capacity;

enum { BEFORE_SPEECH, IN_SPEECH, SPEECH_ENDED };
static int status, frame, frameSum, frameFill, startFrame, endFrame, silentRun, speechFrames;

static void reset(Codec *c) { c->pred = 0; c->step = MIN_STEP; }

/* Applies a 2-bit code (bit 1: down, bit 0: a large step) and adapts the step size. */
static int apply(Codec *c, int code) {
	int delta = (code & 1) ? c->step + c->step / 2 : c->step / 2;
	c->pred += (code & 2) ? -delta : delta;
	c->pred = c->pred > 32767 ? 32767 : c->pred < -32768 ? -32768 : c->pred;
	c->step = (code & 1) ? c->step * 3 / 2 : c->step * 3 / 4;
	c->step = c->step > MAX_STEP ? MAX_STEP : c->step < MIN_STEP ? MIN_STEP : c->step;
	return c->pred;
}

static void encodeBlock(void) {
	if (ncoded + BLOCK_BYTES > capacity) {
		capacity = capacity ? capacity * 2 : 1024;
		coded = realloc(coded, capacity);
	}
	memset(coded + ncoded, 0, BLOCK_BYTES);
	for (int i = 0; i < BLOCK_SAMPLES; i++) {
		int e = pending[i] - enc.pred;
		int code = (e < 0 ? 2 : 0) | (abs(e) >= enc.step ? 1 : 0);
		apply(&enc, code);
		coded[ncoded + i / 4] |= code << (2 * (i % 4));
	}
	ncoded += BLOCK_BYTES;
}

static void detect(int sample) {
	frameSum += abs(sample);
	if (++frameFill < frameLen) return;
	int speech = frameSum / frameLen > SPEECH_LEVEL;
	frameSum = frameFill = 0;
	if (status == BEFORE_SPEECH && speech) {
		status = IN_SPEECH;
		startFrame = frame;
	}
	if (status == IN_SPEECH) {
		if (speech) {
			endFrame = frame;
			silentRun = 0;
			speechFrames++;
		} else {
			silentRun++;
		}
		if (silentRun >= params[3] || (params[10] == 1 && speechFrames >= params[9]))
			status = SPEECH_ENDED;
	}
	frame++;
}

FN(mfeGetParam)(JNIEnv *env, jobject self, jint type) {
	return type >= 0 && type < PARAMS ? params[type] : -1;
}

FN(mfeSetParam)(JNIEnv *env, jobject self, jint type, jint value) {
	if (type < 0 || type >= PARAMS) return -1;
	params[type] = value;
	return 0;
}

FN(mfeGetStartFrame)(JNIEnv *env, jobject self) { return startFrame; }

FN(mfeGetEndFrame)(JNIEnv *env, jobject self) { return endFrame; }

FN(mfeDecStart)(JNIEnv *env, jobject self, jint id) {
	if (id < 0 || id >= DECODERS) return -1;
	reset(&dec[id]);
	return 0;
}

FN(mfeDecRun)(JNIEnv *env, jobject self, jbyteArray in, jshortArray out, jint id) {
	if (id < 0 || id >= DECODERS) return -1;
	jbyte bytes[BLOCK_BYTES];
	jshort samples[BLOCK_SAMPLES];
	(*env)->GetByteArrayRegion(env, in, 0, BLOCK_BYTES, bytes);
	for (int i = 0; i < BLOCK_SAMPLES; i++)
		samples[i] = apply(&dec[id], (bytes[i / 4] >> (2 * (i % 4))) & 3);
	(*env)->SetShortArrayRegion(env, out, 0, BLOCK_SAMPLES, samples);
	return BLOCK_SAMPLES;
}

FN(mfeDecStop)(JNIEnv *env, jobject self, jint id) { return id >= 0 && id < DECODERS ? 0 : -1; }

/* The stand-in has no noise detection to switch. */
JNIEXPORT void JNICALL Java_cn_zalravan_libtmfe_test_JNI_mfeEnableNoiseDetection(JNIEnv *env, jobject self, jboolean on) {}

FN(mfeInit)(JNIEnv *env, jobject self, jint sampleRate, jint mode) {
	if (sampleRate <= 0) return -1;
	frameLen = sampleRate * 16 / 1000;
	inited = 1;
	opened = started = 0;
	return 0;
}

FN(mfeOpen)(JNIEnv *env, jobject self) {
	if (!inited) return -1;
	reset(&enc);
	npending = ncoded = 0;
	headerDue = opened = 1;
	started = 0;
	return 0;
}

FN(mfeClose)(JNIEnv *env, jobject self) {
	opened = started = 0;
	free(coded);
	coded = NULL;
	ncoded = capacity = 0;
	return 0;
}

FN(mfeExit)(JNIEnv *env, jobject self) {
	inited = 0;
	return 0;
}

FN(mfeStart)(JNIEnv *env, jobject self) {
	if (!opened) return -1;
	started = 1;
	status = BEFORE_SPEECH;
	frame = frameSum = frameFill = startFrame = endFrame = silentRun = speechFrames = 0;
	return 0;
}

FN(mfeStop)(JNIEnv *env, jobject self) {
	started = 0;
	return 0;
}

FN(mfeSendData)(JNIEnv *env, jobject self, jshortArray data, jint len) {
	if (!opened) return -1;
	jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
	for (int i = 0; i < len; i++) {
		pending[npending++] = samples[i];
		if (npending == BLOCK_SAMPLES) {
			encodeBlock();
			npending = 0;
		}
		if (started) detect(samples[i]);
	}
	(*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
	return 0;
}

FN(mfeDetect)(JNIEnv *env, jobject self) { return status; }

FN(mfeGetCallbackData)(JNIEnv *env, jobject self, jbyteArray out, jint max) {
	int n = 0;
	if (headerDue && max >= 4) {
		(*env)->SetByteArrayRegion(env, out, 0, 4, HEADER);
		headerDue = 0;
		n = 4;
	}
	int take = (max - n) / BLOCK_BYTES * BLOCK_BYTES;
	if (take > ncoded) take = ncoded;
	(*env)->SetByteArrayRegion(env, out, n, take, coded);
	memmove(coded, coded + take, ncoded - take);
	ncoded -= take;
	return n + take;
}

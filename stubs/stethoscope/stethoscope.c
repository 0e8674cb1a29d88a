/*
 * stethoscope.c - a stand-in for the app's native heart-sound engine (libstethoscope.so),
 * written from the callers in com.telvirix.sound.utils.AudioUtils. It is not the original
 * engine, only a small working replacement with the same JNI interface.
 *
 * Input is 16-bit mono at 8000 Hz, fed in blocks of 128 samples (16 ms). Per block:
 *  - band-pass to the heart-sound band: 2nd-order Butterworth high-pass at 20 Hz and
 *    low-pass at 200 Hz (two biquads);
 *  - gain: out = clamp16(filtered * amp * AMP_K), AMP_K = 250000. The app's volume values
 *    1e-6 .. 1.4e-4 give gains 0.25 .. 35; 4e-6, the step the app picks for most devices,
 *    is unity gain;
 *  - Silent mode adds a soft gate that fades out blocks quieter than GATE_RMS;
 *  - analysis: RMS of the output block, 26 DFT band levels (0..250) of the output block,
 *    beat detection on the filtered signal before the gain (so the volume does not change
 *    the beats counted), and clipping detection on the raw input (noise flag).
 *
 * Beat detection: block envelope (RMS), onset when it rises above an adaptive threshold,
 * 20 % of the way from the recent floor (1.5 s minimum) to the peak (3 s maximum), at least
 * 4 x the floor and ABS_MIN; re-armed when it falls halfway back. The heart period is
 * estimated by autocorrelating the last 6 s of envelope; an onset counts as a beat only
 * if it comes at least 0.65 period (and 272 ms) after the previous beat, so the second
 * sound of a lub-dub pair is not counted. When the period is first found (or changes by
 * more than 15 %) the onsets since reset are recounted with it. BPM is 60 / mean of the
 * last (up to 8) inter-beat intervals, outliers against the median left out.
 * Limit: equally loud sounds at exactly half the period (lub-dub evenly spaced) cannot be
 * told from a doubled rate and count twice.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libstethoscope.so stethoscope.c -lm
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#ifndef M_SQRT1_2
#define M_SQRT1_2 0.70710678118654752440
#endif

#define FS           8000
#define BLOCK        128
#define NBANDS       26
#define BLOCK_SEC    ((double)BLOCK / FS)
#define AMP_K        250000.0
#define AMP_DEFAULT  4.0e-6f
#define GATE_RMS     150.0      /* Silent mode gate, filtered input RMS (16-bit units) */
#define LEVEL_DB     72.0       /* sonar: 0 dBFS -> 250, -72 dBFS -> 0 */
#define MAX_LEVEL    250
#define HIST         384        /* envelope history, 6.1 s */
#define FLOOR_LEN    94         /* 1.5 s */
#define PEAK_LEN     188        /* 3 s, also the history needed for the period */
#define MIN_LAG      19         /* 0.3 s = 200 bpm */
#define MAX_LAG      100        /* 1.6 s = 37.5 bpm */
#define REFRACT      17         /* 272 ms */
#define ABS_MIN      20.0       /* smallest envelope taken as a sound */
#define MAX_EVENTS   1024
#define NTIMES       9          /* beat times kept for the BPM */
#define CLIP_LEVEL   32000
#define CLIP_BLOCKS  32         /* 0.5 s */
#define CLIP_COUNT   (CLIP_BLOCKS * BLOCK / 4)  /* 25 % of the samples clipped */

typedef struct { double b0, b1, b2, a1, a2, z1, z2; } Biquad;

static float amp = AMP_DEFAULT;     /* kept across reset/initialize */
static int ready = 0;
static double cosTab[BLOCK], sinTab[BLOCK], hann[BLOCK];

static struct {
    Biquad hp, lp;
    double gate;
    float rms, sonarPeak;
    short sonar[NBANDS];
    int block;                      /* blocks analysed since reset */
    float env[HIST];                /* envelope ring, indexed by block % HIST */
    int armed, period, countPeriod;
    int events[MAX_EVENTS], nEvents;
    int beats, times[NTIMES], nTimes;
    int clip[CLIP_BLOCKS], clipSum;
    int noise;
} st;

/* RBJ cookbook biquad, Q = 1/sqrt(2) (Butterworth) */
static void biquad_init(Biquad *f, double f0, int highPass) {
    double w = 2.0 * M_PI * f0 / FS, c = cos(w), alpha = sin(w) / (2.0 * M_SQRT1_2);
    double a0 = 1.0 + alpha, k = highPass ? (1.0 + c) / 2.0 : (1.0 - c) / 2.0;
    f->b0 = k / a0;
    f->b1 = (highPass ? -2.0 * k : 2.0 * k) / a0;
    f->b2 = k / a0;
    f->a1 = -2.0 * c / a0;
    f->a2 = (1.0 - alpha) / a0;
    f->z1 = f->z2 = 0.0;
}

static double biquad_run(Biquad *f, double x) {   /* transposed direct form II */
    double y = f->b0 * x + f->z1;
    f->z1 = f->b1 * x - f->a1 * y + f->z2;
    f->z2 = f->b2 * x - f->a2 * y;
    return y;
}

static void engine_reset(void) {
    int i;
    memset(&st, 0, sizeof st);
    biquad_init(&st.hp, 20.0, 1);
    biquad_init(&st.lp, 200.0, 0);
    st.gate = 1.0;
    st.armed = 1;
    if (!ready) {
        for (i = 0; i < BLOCK; i++) {
            cosTab[i] = cos(2.0 * M_PI * i / BLOCK);
            sinTab[i] = sin(2.0 * M_PI * i / BLOCK);
            hann[i] = 0.5 - 0.5 * cosTab[i];
        }
        ready = 1;
    }
}

static short clamp16(double v) {
    if (!(v > -32768.0)) return v != v ? 0 : -32768;   /* also catches NaN */
    if (v > 32767.0) return 32767;
    return (short)(v >= 0 ? v + 0.5 : v - 0.5);
}

/* ---- beats ---- */

static void accept_event(int t) {
    int gap = REFRACT;
    if (st.period > 0 && (int)(0.65 * st.period) > gap)
        gap = (int)(0.65 * st.period);
    if (st.beats > 0 && t - st.times[(st.nTimes - 1) % NTIMES] < gap)
        return;                     /* same sound, or the second sound of the beat */
    st.times[st.nTimes % NTIMES] = t;
    st.nTimes++;
    st.beats++;
}

static void recount(void) {
    int i;
    st.beats = st.nTimes = 0;
    for (i = 0; i < st.nEvents; i++)
        accept_event(st.events[i]);
    st.countPeriod = st.period;
}

static float env_at(int t) { return st.env[t % HIST]; }

/* Heart period in blocks from the autocorrelation of the envelope, 0 if none is clear. */
static int estimate_period(void) {
    double x[HIST], r[MAX_LAG + 2], mean = 0.0, r0 = 0.0, best = 0.0;
    int w = st.block < HIST ? st.block : HIST, i, lag, bestLag = 0;
    for (i = 0; i < w; i++)
        mean += x[i] = env_at(st.block - w + i);
    mean /= w;
    for (i = 0; i < w; i++) {
        x[i] -= mean;
        r0 += x[i] * x[i];
    }
    if (r0 <= 1e-9)
        return 0;
    for (lag = MIN_LAG - 1; lag <= MAX_LAG + 1; lag++) {
        double s = 0.0;
        for (i = 0; i + lag < w; i++)
            s += x[i] * x[i + lag];
        r[lag] = s;
        if (lag >= MIN_LAG && lag <= MAX_LAG && s > best) {
            best = s;
            bestLag = lag;
        }
    }
    if (best < 0.25 * r0)
        return 0;
    /* prefer the shortest lag nearly as strong as the best, not a multiple of the period */
    for (lag = MIN_LAG; lag < bestLag; lag++)
        if (r[lag] >= 0.9 * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1])
            return lag;
    return bestLag;
}

static void detect(double e) {
    double lo = e, hi = e, thr;
    int t = st.block, i, p, change;
    st.env[t % HIST] = (float)e;
    st.block++;
    for (i = 1; i < PEAK_LEN && i <= t; i++) {
        double v = env_at(t - i);
        if (i < FLOOR_LEN && v < lo) lo = v;
        if (v > hi) hi = v;
    }
    thr = lo + 0.2 * (hi - lo);
    if (thr < 4.0 * lo) thr = 4.0 * lo;
    if (thr < ABS_MIN) thr = ABS_MIN;
    if (st.armed && e > thr) {      /* onset of a sound */
        st.armed = 0;
        if (st.nEvents < MAX_EVENTS)
            st.events[st.nEvents++] = t;
        accept_event(t);
    } else if (!st.armed && e < lo + 0.5 * (thr - lo)) {
        st.armed = 1;
    }
    if (st.block >= PEAK_LEN && st.block % 8 == 0 && (p = estimate_period()) > 0) {
        st.period = p;
        change = p > st.countPeriod ? p - st.countPeriod : st.countPeriod - p;
        if (st.countPeriod == 0 || change > 0.15 * st.countPeriod) {
            if (st.nEvents < MAX_EVENTS)
                recount();
            else
                st.countPeriod = p;
        }
    }
}

static int beats_per_minute(void) {
    int n = st.nTimes < NTIMES ? st.nTimes : NTIMES, d[NTIMES], s[NTIMES], i, j, k = 0;
    double med, sum = 0.0;
    if (n < 2)
        return 0;
    for (i = 0; i < n - 1; i++) {
        int a = st.nTimes - n + i;
        d[i] = st.times[(a + 1) % NTIMES] - st.times[a % NTIMES];
        for (j = i; j > 0 && s[j - 1] > d[i]; j--)      /* insertion sort into s */
            s[j] = s[j - 1];
        s[j] = d[i];
    }
    med = s[(n - 1) / 2];
    for (i = 0; i < n - 1; i++)
        if (d[i] >= 0.7 * med && d[i] <= 1.4 * med) {
            sum += d[i];
            k++;
        }
    return (int)(60.0 * k / (sum * BLOCK_SEC) + 0.5);
}

/* ---- block processing ---- */

static void process(const short *in, short *out, int n, int silent) {
    double y[BLOCK], e = 0.0, gain = amp * AMP_K, gt, acc = 0.0;
    int i, k, clipped = 0;
    if (!ready)
        engine_reset();
    for (i = 0; i < n; i++) {
        y[i] = biquad_run(&st.lp, biquad_run(&st.hp, in[i]));
        e += y[i] * y[i];
        if (in[i] >= CLIP_LEVEL || in[i] <= -CLIP_LEVEL)
            clipped++;
    }
    e = sqrt(e / n);
    gt = (silent && e < GATE_RMS) ? (e / GATE_RMS) * (e / GATE_RMS) : 1.0;
    for (i = 0; i < n; i++) {
        st.gate += (gt - st.gate) * 0.01;
        out[i] = clamp16(y[i] * gain * (silent ? st.gate : 1.0));
        acc += (double)out[i] * out[i];
    }
    st.rms = (float)(sqrt(acc / n) / 32768.0);

    /* sonar: Hann-windowed DFT bins 1..26 (62.5 .. 1625 Hz), zero-padded to 128 */
    st.sonarPeak = 0.0f;
    for (k = 1; k <= NBANDS; k++) {
        double re = 0.0, im = 0.0, a, lv;
        for (i = 0; i < n; i++) {
            re += hann[i] * out[i] * cosTab[(k * i) % BLOCK];
            im -= hann[i] * out[i] * sinTab[(k * i) % BLOCK];
        }
        a = 2.0 * sqrt(re * re + im * im) / (BLOCK / 2) / 32768.0;   /* sine amplitude, FS = 1 */
        lv = MAX_LEVEL * (1.0 + 20.0 * log10(a + 1e-12) / LEVEL_DB);
        if (!(lv > 0.0)) lv = 0.0;
        if (lv > MAX_LEVEL) lv = MAX_LEVEL;
        st.sonar[k - 1] = (short)lv;
        if (lv > st.sonarPeak) st.sonarPeak = (float)lv;
    }

    /* noise flag: sustained clipping of the input over the last 0.5 s */
    k = st.block % CLIP_BLOCKS;
    st.clipSum += clipped - st.clip[k];
    st.clip[k] = clipped;
    if (st.clipSum >= CLIP_COUNT)
        st.noise = 1;

    detect(e);
}

static void cancel(JNIEnv *env, jshortArray jin, jshortArray jout, int silent) {
    jshort in[BLOCK], out[BLOCK];
    jsize len, pos, n;
    if (jin == NULL || jout == NULL)
        return;
    len = (*env)->GetArrayLength(env, jin);
    if ((*env)->GetArrayLength(env, jout) < len)
        len = (*env)->GetArrayLength(env, jout);
    for (pos = 0; pos < len; pos += n) {
        n = len - pos < BLOCK ? len - pos : BLOCK;
        (*env)->GetShortArrayRegion(env, jin, pos, n, in);
        process(in, out, n, silent);
        (*env)->SetShortArrayRegion(env, jout, pos, n, out);
    }
}

/* ---- JNI ---- */

JNIEXPORT void JNICALL Java_com_telvirix_sound_utils_AudioUtils_00024NoiseCancellerNormal_noiseCanceller(
        JNIEnv *env, jobject self, jshortArray in, jshortArray out) {
    cancel(env, in, out, 0);
}

JNIEXPORT void JNICALL Java_com_telvirix_sound_utils_AudioUtils_00024NoiseCancellerSilent_noiseCanceller(
        JNIEnv *env, jobject self, jshortArray in, jshortArray out) {
    cancel(env, in, out, 1);
}

JNIEXPORT jfloat JNICALL Java_com_telvirix_sound_utils_AudioUtils_getAmpValue(JNIEnv *env, jclass c) {
    return amp;
}

JNIEXPORT void JNICALL Java_com_telvirix_sound_utils_AudioUtils_setAmpValue(JNIEnv *env, jclass c, jfloat v) {
    amp = (v >= 0.0f) ? (v < 1.0f ? v : 1.0f) : 0.0f;     /* NaN -> 0 */
}

JNIEXPORT jfloat JNICALL Java_com_telvirix_sound_utils_AudioUtils_getSonarGraph(JNIEnv *env, jclass c, jshortArray sd) {
    jsize n;
    if (sd != NULL) {
        n = (*env)->GetArrayLength(env, sd);
        (*env)->SetShortArrayRegion(env, sd, 0, n < NBANDS ? n : NBANDS, st.sonar);
    }
    return st.sonarPeak;
}

JNIEXPORT jfloat JNICALL Java_com_telvirix_sound_utils_AudioUtils_getRMSPower(JNIEnv *env, jclass c) {
    return st.rms;
}

JNIEXPORT void JNICALL Java_com_telvirix_sound_utils_AudioUtils_setNoiseFlagTrue(JNIEnv *env, jclass c) {
    st.noise = 1;
}

JNIEXPORT jint JNICALL Java_com_telvirix_sound_utils_AudioUtils_getNoiseFlag(JNIEnv *env, jclass c) {
    return st.noise;
}

JNIEXPORT void JNICALL Java_com_telvirix_sound_utils_AudioUtils_initialize(JNIEnv *env, jclass c) {
    engine_reset();
}

JNIEXPORT void JNICALL Java_com_telvirix_sound_utils_AudioUtils_deInitialize(JNIEnv *env, jclass c) {
    engine_reset();                 /* all state is static; nothing to free beyond clearing it */
}

JNIEXPORT void JNICALL Java_com_telvirix_sound_utils_AudioUtils_reset(JNIEnv *env, jclass c) {
    engine_reset();
}

JNIEXPORT jint JNICALL Java_com_telvirix_sound_utils_AudioUtils_getBeatCount(JNIEnv *env, jclass c) {
    return st.beats;
}

JNIEXPORT jint JNICALL Java_com_telvirix_sound_utils_AudioUtils_getBeatMin(JNIEnv *env, jclass c) {
    return beats_per_minute();
}

// JNI side of com.my.texttomp3.base.soundtouch.SoundTouch, over Debian's libSoundTouch
// (libsoundtouch-dev). processFile reads a 16-bit PCM WAV file, changes its tempo and writes a
// 16-bit PCM WAV file whose header is 54 bytes (RIFF, fmt, a 2-byte JUNK chunk, data), the length
// the synthesizer skips. The size fields of the input are not trusted: data runs to the end of
// the file. Returns 0 on success, -1 when the input cannot be read, -2 when the output cannot be
// written.
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <cstdio>
#include <cstring>
#include <cstdint>
#include <vector>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static void put32(FILE *f, uint32_t v) { unsigned char b[4] = {(unsigned char) v, (unsigned char) (v >> 8), (unsigned char) (v >> 16), (unsigned char) (v >> 24)}; fwrite(b, 1, 4, f); }
static void put16(FILE *f, uint16_t v) { unsigned char b[2] = {(unsigned char) v, (unsigned char) (v >> 8)}; fwrite(b, 1, 2, f); }

static void writeHeader(FILE *f, int rate, int channels, uint32_t dataLen) {
    fwrite("RIFF", 1, 4, f); put32(f, 46 + dataLen); fwrite("WAVE", 1, 4, f);
    fwrite("fmt ", 1, 4, f); put32(f, 16); put16(f, 1); put16(f, channels); put32(f, rate);
    put32(f, rate * channels * 2); put16(f, channels * 2); put16(f, 16);
    fwrite("JUNK", 1, 4, f); put32(f, 2); put16(f, 0);
    fwrite("data", 1, 4, f); put32(f, dataLen);
}

static SAMPLETYPE toSample(int16_t s) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
    return s / 32768.0f;
#else
    return s;
#endif
}

static int16_t fromSample(SAMPLETYPE s) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
    float v = s * 32768.0f;
    return (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
#else
    return s;
#endif
}

static int process(SoundTouch *st, const char *src, const char *dst) {
    FILE *in = fopen(src, "rb");
    if (!in) return -1;
    unsigned char hdr[12];
    if (fread(hdr, 1, 12, in) != 12 || memcmp(hdr, "RIFF", 4) || memcmp(hdr + 8, "WAVE", 4)) { fclose(in); return -1; }
    int rate = 0, channels = 0, bits = 0;
    for (;;) {  // walk the chunks up to "data"
        unsigned char ch[8];
        if (fread(ch, 1, 8, in) != 8) { fclose(in); return -1; }
        uint32_t size = le32(ch + 4);
        if (!memcmp(ch, "data", 4)) break;
        if (!memcmp(ch, "fmt ", 4) && size >= 16) {
            unsigned char fmt[16];
            if (fread(fmt, 1, 16, in) != 16) { fclose(in); return -1; }
            channels = fmt[2] | fmt[3] << 8; rate = (int) le32(fmt + 4); bits = fmt[14] | fmt[15] << 8;
            size -= 16;
        }
        fseek(in, size + (size & 1), SEEK_CUR);
    }
    if (rate <= 0 || channels <= 0 || bits != 16) { fclose(in); return -1; }
    FILE *out = fopen(dst, "wb");
    if (!out) { fclose(in); return -2; }
    writeHeader(out, rate, channels, 0);
    st->setSampleRate(rate);
    st->setChannels(channels);
    const int frames = 4096;
    std::vector<int16_t> buf(frames * channels);
    std::vector<SAMPLETYPE> samples(frames * channels);
    uint32_t written = 0;
    bool eof = false;
    while (!eof) {
        size_t n = fread(buf.data(), 2 * channels, frames, in);
        if (n > 0) {
            for (size_t i = 0; i < n * channels; i++) samples[i] = toSample(buf[i]);
            st->putSamples(samples.data(), n);
        } else {
            st->flush();
            eof = true;
        }
        unsigned got;
        while ((got = st->receiveSamples(samples.data(), frames)) > 0) {
            for (size_t i = 0; i < got * channels; i++) buf[i] = fromSample(samples[i]);
            written += fwrite(buf.data(), 2 * channels, got, out) * 2 * channels;
        }
    }
    st->clear();
    fclose(in);
    fseek(out, 0, SEEK_SET);
    writeHeader(out, rate, channels, written);
    return fclose(out) == 0 ? 0 : -2;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_my_texttomp3_base_soundtouch_SoundTouch_newInstance(JNIEnv *, jclass) {
    return (jlong) new SoundTouch();
}

JNIEXPORT void JNICALL Java_com_my_texttomp3_base_soundtouch_SoundTouch_setTempo(JNIEnv *, jobject, jlong handle, jfloat tempo) {
    ((SoundTouch *) handle)->setTempo(tempo);
}

JNIEXPORT jint JNICALL Java_com_my_texttomp3_base_soundtouch_SoundTouch_processFile(JNIEnv *env, jobject, jlong handle, jstring src, jstring dst) {
    const char *s = env->GetStringUTFChars(src, nullptr);
    const char *d = env->GetStringUTFChars(dst, nullptr);
    int rc = process((SoundTouch *) handle, s, d);
    env->ReleaseStringUTFChars(src, s);
    env->ReleaseStringUTFChars(dst, d);
    return rc;
}

}

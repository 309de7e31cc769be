/*
 * Stand-in for libapparecchio_asc, the app's JNI glue around an offline speech-recognition engine
 * and its model, neither of which can be had here. It recognizes no words. initialize really reads
 * the model's byte range from the descriptor it is given, so a missing or empty model fails.
 * decode answers in the engine's reply format: the language on the first line (the code it was
 * given, and "it" for "auto", since it detects nothing), then a line that plainly describes the
 * audio it received, e.g. "1,2 secondi di audio" for 38,400 bytes of 16 kHz 16-bit mono.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_org_torterix_apparecchio_AscSpeech_initialize(
        JNIEnv *env, jclass type, jint descriptor, jlong offset, jlong length) {
    char chunk[65536];
    jlong done = 0;
    while (done < length) {
        size_t wanted = length - done < (jlong) sizeof chunk ? (size_t) (length - done) : sizeof chunk;
        ssize_t got = pread(descriptor, chunk, wanted, (off_t) (offset + done));
        if (got <= 0) return JNI_FALSE;
        done += got;
    }
    return length > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_org_torterix_apparecchio_AscSpeech_decode(
        JNIEnv *env, jclass type, jbyteArray pcm, jstring language) {
    const char *code = (*env)->GetStringUTFChars(env, language, NULL);
    if (code == NULL) return NULL;
    long tenths = ((long) (*env)->GetArrayLength(env, pcm) + 1600) / 3200;
    char reply[160];
    int size = snprintf(reply, sizeof reply, "%s\n%ld,%ld secondi di audio",
            strcmp(code, "auto") == 0 ? "it" : code, tenths / 10, tenths % 10);
    (*env)->ReleaseStringUTFChars(env, language, code);
    if (size < 0 || size >= (int) sizeof reply) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, size);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) reply);
    return result;
}

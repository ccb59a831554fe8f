/*
 * Stand-in for the string conversion part of the platform library libxcp, which
 * jp.co.beltelio.xcp.main.Main.activateJNI() loads with System.loadLibrary("xcp"):
 * the natives of jp.co.beltelio.xcp.sys.StringUtility, converting between UTF-8 and the
 * system encoding with iconv.
 *
 * Input: the system encoding is the system property xcp.system.encoding when set (an iconv
 * name such as EUC-JP or SJIS), else the codeset of the process's locale (LANG / LC_ALL).
 * Bytes that cannot be converted give IllegalArgumentException; with bit 0x1 of the flag of
 * the two-argument forms they are dropped instead. The result buffer of a conversion is kept
 * per thread until freeMemory().
 */
#include <jni.h>
#include <errno.h>
#include <iconv.h>
#include <langinfo.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FLAG_DROP_INVALID 0x1

static __thread char *lastResult = NULL;

char *systemProperty(JNIEnv *env, const char *name);   /* xcp_job.c */

static void throwIllegalArgument(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

/* The system encoding as malloc'd text. */
static char *systemEncoding(JNIEnv *env)
{
    char *name = systemProperty(env, "xcp.system.encoding");
    if (name != NULL || (*env)->ExceptionCheck(env)) return name;
    return strdup(nl_langinfo(CODESET));
}

/* Doubles the result buffer; throws OutOfMemoryError and returns 0 when that fails. */
static int grow(JNIEnv *env, char **outp, size_t *outLeft, size_t *cap)
{
    size_t used = *outp - lastResult;
    char *bigger = realloc(lastResult, *cap * 2);
    if (bigger == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "conversion buffer");
        return 0;
    }
    lastResult = bigger;
    *cap *= 2;
    *outp = lastResult + used;
    *outLeft = *cap - used;
    return 1;
}

static jbyteArray convert(JNIEnv *env, jbyteArray in, int toLocal, int flag)
{
    char *encoding, *input, *inp, *outp, msg[256];
    size_t inLeft, outLeft, cap, used;
    iconv_t cd;
    jsize len;
    jbyteArray result;

    if (in == NULL) { throwIllegalArgument(env, "input is null"); return NULL; }
    free(lastResult);
    lastResult = NULL;
    encoding = systemEncoding(env);
    if (encoding == NULL) return NULL;
    cd = toLocal ? iconv_open(encoding, "UTF-8") : iconv_open("UTF-8", encoding);
    if (cd == (iconv_t) -1) {
        snprintf(msg, sizeof msg, "unknown encoding: %s", encoding);
        free(encoding);
        throwIllegalArgument(env, msg);
        return NULL;
    }
    free(encoding);

    len = (*env)->GetArrayLength(env, in);
    input = malloc(len + 1);
    cap = (size_t) len * 4 + 16;
    lastResult = malloc(cap);
    if (input == NULL || lastResult == NULL) {
        free(input);
        iconv_close(cd);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "conversion buffer");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) input);
    inp = input;
    inLeft = (size_t) len;
    outp = lastResult;
    outLeft = cap;
    while (inLeft > 0 && iconv(cd, &inp, &inLeft, &outp, &outLeft) == (size_t) -1) {
        if (errno == E2BIG) {
            if (!grow(env, &outp, &outLeft, &cap)) break;
        } else if (flag & FLAG_DROP_INVALID) {
            inp++;
            inLeft--;
        } else {
            snprintf(msg, sizeof msg, "cannot convert byte %ld: %s",
                     (long) (inp - input), strerror(errno));
            throwIllegalArgument(env, msg);
            break;
        }
    }
    /* ends a stateful encoding's shift sequence */
    while (!(*env)->ExceptionCheck(env) && iconv(cd, NULL, NULL, &outp, &outLeft) == (size_t) -1
           && errno == E2BIG) {
        if (!grow(env, &outp, &outLeft, &cap)) break;
    }
    free(input);
    iconv_close(cd);
    if ((*env)->ExceptionCheck(env)) return NULL;
    used = outp - lastResult;
    result = (*env)->NewByteArray(env, (jsize) used);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (jbyte *) lastResult);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_beltelio_xcp_sys_StringUtility_jniUtf8ToLocal(JNIEnv *env, jclass cls, jbyteArray in)
{
    return convert(env, in, 1, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_beltelio_xcp_sys_StringUtility_jniUtf8ToLocal2(JNIEnv *env, jclass cls, jbyteArray in, jint flag)
{
    return convert(env, in, 1, flag);
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_beltelio_xcp_sys_StringUtility_jniUtf8FromLocal(JNIEnv *env, jclass cls, jbyteArray in)
{
    return convert(env, in, 0, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_beltelio_xcp_sys_StringUtility_jniUtf8FromLocal2(JNIEnv *env, jclass cls, jbyteArray in, jint flag)
{
    return convert(env, in, 0, flag);
}

JNIEXPORT void JNICALL
Java_jp_co_beltelio_xcp_sys_StringUtility_freeMemory(JNIEnv *env, jclass cls)
{
    free(lastResult);
    lastResult = NULL;
}

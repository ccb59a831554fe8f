/*
 * Stand-in for the device's certificate store library libvkcm (VKCM), which
 * jp.co.beltelio.xcp.sys.cert.CertificateFacade loads with System.loadLibrary("vkcm").
 *
 * Input: the folder named by the system property xcp.vkcm.dir, holding (up to 16 per chain)
 *   trust0.der, trust1.der, ...    trust certificates (DER), at least trust0.der
 *   server0.der, server1.der, ...  SSL server chain (DER), leaf first, at least server0.der
 *   server.key                     SSL server private key (PKCS#8, DER)
 *   client0.der, client1.der, ...  SSL client chain (DER), leaf first, at least client0.der
 *   client.key                     SSL client private key (PKCS#8, DER)
 * A missing file (or an unset property) gives CertificateFacadeException(message, errno).
 * Chain validation is handed to jp.co.beltelio.xcp.sys.cert.VkcmChainValidator (stubs/) with
 * the trust certificates read here.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FACADE_EXCEPTION "jp/co/beltelio/xcp/sys/cert/CertificateFacadeException"
#define VALIDATOR "jp/co/beltelio/xcp/sys/cert/VkcmChainValidator"
#define MAX_CHAIN 16

static void throwFacade(JNIEnv *env, const char *msg, int err)
{
    jclass cls = (*env)->FindClass(env, FACADE_EXCEPTION);
    jmethodID ctor;
    jstring jmsg;
    jobject ex;
    if (cls == NULL) return;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    jmsg = (*env)->NewStringUTF(env, msg);
    if (ctor == NULL || jmsg == NULL) return;
    ex = (*env)->NewObject(env, cls, ctor, jmsg, (jint) err);
    if (ex != NULL) (*env)->Throw(env, (jthrowable) ex);
}

/* Copies the system property xcp.vkcm.dir into dir; throws and returns 0 when it is unset. */
static int folder(JNIEnv *env, char *dir, size_t size)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get;
    jstring key, prop;
    const char *cdir;
    if (sys == NULL) return 0;
    get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    key = (*env)->NewStringUTF(env, "xcp.vkcm.dir");
    if (get == NULL || key == NULL) return 0;
    prop = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    if ((*env)->ExceptionCheck(env)) return 0;
    if (prop == NULL) {
        throwFacade(env, "vkcm: system property xcp.vkcm.dir is not set", EINVAL);
        return 0;
    }
    cdir = (*env)->GetStringUTFChars(env, prop, NULL);
    if (cdir == NULL) return 0;
    snprintf(dir, size, "%s", cdir);
    (*env)->ReleaseStringUTFChars(env, prop, cdir);
    (*env)->DeleteLocalRef(env, prop);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    return 1;
}

/* Reads a whole file into a new byte[]; NULL with errno set when it cannot be read. */
static jbyteArray readFile(JNIEnv *env, const char *path)
{
    FILE *f = fopen(path, "rb");
    char *buf = NULL;
    size_t len = 0, cap = 0, n;
    jbyteArray arr = NULL;
    int err;
    if (f == NULL) return NULL;
    for (;;) {
        if (len == cap) {
            char *nb = realloc(buf, cap = cap ? cap * 2 : 4096);
            if (nb == NULL) { err = ENOMEM; goto fail; }
            buf = nb;
        }
        n = fread(buf + len, 1, cap - len, f);
        len += n;
        if (n == 0) break;
    }
    if (ferror(f)) { err = EIO; goto fail; }
    fclose(f);
    arr = (*env)->NewByteArray(env, (jsize) len);
    if (arr != NULL) (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (jbyte *) buf);
    free(buf);
    return arr;
fail:
    fclose(f);
    free(buf);
    errno = err;
    return NULL;
}

static jbyteArray readKey(JNIEnv *env, const char *name)
{
    char dir[4000], path[4096], msg[4200];
    jbyteArray key;
    if (!folder(env, dir, sizeof dir)) return NULL;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    key = readFile(env, path);
    if (key == NULL && !(*env)->ExceptionCheck(env)) {
        int err = errno;
        snprintf(msg, sizeof msg, "vkcm: %s: %s", path, strerror(err));
        throwFacade(env, msg, err);
    }
    return key;
}

/* Reads <prefix>0.der, <prefix>1.der, ... up to the first missing one; at least one is needed. */
static jobjectArray readChain(JNIEnv *env, const char *prefix)
{
    char dir[4000], path[4096], msg[4200];
    jbyteArray certs[MAX_CHAIN];
    jclass byteArrayClass;
    jobjectArray result;
    int count, i;
    if (!folder(env, dir, sizeof dir)) return NULL;
    if ((*env)->EnsureLocalCapacity(env, MAX_CHAIN + 8) != 0) return NULL;
    for (count = 0; count < MAX_CHAIN; count++) {
        snprintf(path, sizeof path, "%s/%s%d.der", dir, prefix, count);
        certs[count] = readFile(env, path);
        if ((*env)->ExceptionCheck(env)) return NULL;
        if (certs[count] == NULL) {
            int err = errno;
            if (count > 0 && err == ENOENT) break;
            snprintf(msg, sizeof msg, "vkcm: %s: %s", path, strerror(err));
            throwFacade(env, msg, err);
            return NULL;
        }
    }
    byteArrayClass = (*env)->FindClass(env, "[B");
    if (byteArrayClass == NULL) return NULL;
    result = (*env)->NewObjectArray(env, count, byteArrayClass, NULL);
    if (result == NULL) return NULL;
    for (i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, certs[i]);
        (*env)->DeleteLocalRef(env, certs[i]);
    }
    return result;
}

static jint validate(JNIEnv *env, jobjectArray chain, jstring serverName, int server)
{
    jobjectArray trust = readChain(env, "trust");
    jclass cls;
    jmethodID mid;
    if (trust == NULL) return -1;
    cls = (*env)->FindClass(env, VALIDATOR);
    if (cls == NULL) return -1;
    if (server) {
        mid = (*env)->GetStaticMethodID(env, cls, "validateServer", "([[B[[BLjava/lang/String;)I");
        if (mid == NULL) return -1;
        return (*env)->CallStaticIntMethod(env, cls, mid, chain, trust, serverName);
    }
    mid = (*env)->GetStaticMethodID(env, cls, "validateClient", "([[B[[B)I");
    if (mid == NULL) return -1;
    return (*env)->CallStaticIntMethod(env, cls, mid, chain, trust);
}

JNIEXPORT jobjectArray JNICALL
Java_jp_co_beltelio_xcp_sys_cert_CertificateFacade_getVkcmTrustCertificate(JNIEnv *env, jobject self)
{
    return readChain(env, "trust");
}

JNIEXPORT jobjectArray JNICALL
Java_jp_co_beltelio_xcp_sys_cert_CertificateFacade_getVkcmSslServerCertificate(JNIEnv *env, jobject self)
{
    return readChain(env, "server");
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_beltelio_xcp_sys_cert_CertificateFacade_getVkcmSslServerPrivateKeyData(JNIEnv *env, jobject self)
{
    return readKey(env, "server.key");
}

JNIEXPORT jobjectArray JNICALL
Java_jp_co_beltelio_xcp_sys_cert_CertificateFacade_getVkcmSslClientCertificate(JNIEnv *env, jobject self)
{
    return readChain(env, "client");
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_beltelio_xcp_sys_cert_CertificateFacade_getVkcmSslClientPrivateKeyData(JNIEnv *env, jobject self)
{
    return readKey(env, "client.key");
}

JNIEXPORT jint JNICALL
Java_jp_co_beltelio_xcp_sys_cert_CertificateFacade_validateVkcmSslServerCertificate(JNIEnv *env, jobject self,
        jobjectArray chain, jstring serverName)
{
    return validate(env, chain, serverName, 1);
}

JNIEXPORT jint JNICALL
Java_jp_co_beltelio_xcp_sys_cert_CertificateFacade_validateVkcmSslClientCertificate(JNIEnv *env, jobject self,
        jobjectArray chain)
{
    return validate(env, chain, NULL, 0);
}

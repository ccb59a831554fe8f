/*
 * Stand-in for the scan service SS(SDH) side of the platform library libxcp, which
 * jp.co.beltelio.xcp.main.Main.activateJNI() loads with System.loadLibrary("xcp"):
 * the natives of jp.co.beltelio.xcp.job.scan.transfer.TransferJobInfo and TransferRecordInfo.
 *
 * - Job properties are kept in memory per job ID and key. Keys are the TransferJobInfo
 *   PROPERTY_* constants except PROPERTY_TOTALPAGE (answered by Java); any other key gives
 *   TransferJobInfoException(INVALID_PROPERTY), a null value INVALID_VALUE. A key never set
 *   reads as null.
 * - The description (setPropertyDescription) is kept per job.
 * - Input: each history record (TransferRecordInfo.setRecord) is appended as one line to the
 *   file named by the system property xcp.job.record.file:
 *   jobId TAB result TAB pages TAB "YYYY-MM-DD hh:mm:ss" (or "-" when no time was given)
 *   TAB id TAB subid
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JOB_EXCEPTION "jp/co/beltelio/xcp/job/scan/transfer/TransferJobInfoException"
#define RECORD_EXCEPTION "jp/co/beltelio/xcp/job/scan/transfer/TransferRecordInfoException"

/* TransferJobInfoException codes */
#define JOB_INVALID_PROPERTY (-101)
#define JOB_INVALID_VALUE (-102)
/* TransferRecordInfoException codes */
#define RECORD_ERROR_OTHER (-100)
#define RECORD_INVALID_VALUE (-101)
#define RECORD_DISK_FULL_ERROR (-103)
#define RECORD_DISK_ERROR (-104)

#define KEY_COUNT 7
#define PROPERTY_TOTALPAGE 3

struct job {
    int id;
    char *props[KEY_COUNT];
    char *description;
    struct job *next;
};

static struct job *jobs = NULL;
static pthread_mutex_t jobsLock = PTHREAD_MUTEX_INITIALIZER;

static void throwCode(JNIEnv *env, const char *className, int code)
{
    jclass cls = (*env)->FindClass(env, className);
    jmethodID ctor;
    jobject ex;
    if (cls == NULL) return;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    if (ctor == NULL) return;
    ex = (*env)->NewObject(env, cls, ctor, (jint) code);
    if (ex != NULL) (*env)->Throw(env, (jthrowable) ex);
}

/* Finds the job, adding it when absent; call with jobsLock held. */
static struct job *findJob(int id)
{
    struct job *j;
    for (j = jobs; j != NULL; j = j->next) {
        if (j->id == id) return j;
    }
    j = calloc(1, sizeof *j);
    if (j == NULL) return NULL;
    j->id = id;
    j->next = jobs;
    jobs = j;
    return j;
}

/* Copies a Java string as modified UTF-8 into malloc'd memory. */
static char *copyString(JNIEnv *env, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy;
    if (c == NULL) return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static int validKey(int key)
{
    return key >= 0 && key < KEY_COUNT && key != PROPERTY_TOTALPAGE;
}

JNIEXPORT void JNICALL
Java_jp_co_beltelio_xcp_job_scan_transfer_TransferJobInfo_setProperty_1c(JNIEnv *env, jobject self,
        jint jobId, jint key, jstring value)
{
    struct job *j;
    char *copy;
    if (!validKey(key)) { throwCode(env, JOB_EXCEPTION, JOB_INVALID_PROPERTY); return; }
    if (value == NULL) { throwCode(env, JOB_EXCEPTION, JOB_INVALID_VALUE); return; }
    copy = copyString(env, value);
    if (copy == NULL) return;
    pthread_mutex_lock(&jobsLock);
    j = findJob(jobId);
    if (j != NULL) {
        free(j->props[key]);
        j->props[key] = copy;
    }
    pthread_mutex_unlock(&jobsLock);
    if (j == NULL) { free(copy); (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "job table"); }
}

JNIEXPORT jstring JNICALL
Java_jp_co_beltelio_xcp_job_scan_transfer_TransferJobInfo_getProperty_1c(JNIEnv *env, jobject self,
        jint jobId, jint key)
{
    struct job *j;
    jstring result = NULL;
    if (!validKey(key)) { throwCode(env, JOB_EXCEPTION, JOB_INVALID_PROPERTY); return NULL; }
    pthread_mutex_lock(&jobsLock);
    for (j = jobs; j != NULL; j = j->next) {
        if (j->id == jobId) break;
    }
    if (j != NULL && j->props[key] != NULL) {
        result = (*env)->NewStringUTF(env, j->props[key]);
    }
    pthread_mutex_unlock(&jobsLock);
    return result;
}

JNIEXPORT void JNICALL
Java_jp_co_beltelio_xcp_job_scan_transfer_TransferJobInfo_setPropertyDescription_1c(JNIEnv *env, jobject self,
        jint jobId, jstring description)
{
    struct job *j;
    char *copy;
    if (description == NULL) { throwCode(env, JOB_EXCEPTION, JOB_INVALID_VALUE); return; }
    copy = copyString(env, description);
    if (copy == NULL) return;
    pthread_mutex_lock(&jobsLock);
    j = findJob(jobId);
    if (j != NULL) {
        free(j->description);
        j->description = copy;
    }
    pthread_mutex_unlock(&jobsLock);
    if (j == NULL) { free(copy); (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "job table"); }
}

/* Returns the system property as malloc'd modified UTF-8, or NULL when unset (also used by
 * xcp_string.c). */
char *systemProperty(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get;
    jstring key, value;
    char *copy;
    if (sys == NULL) return NULL;
    get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    key = (*env)->NewStringUTF(env, name);
    if (get == NULL || key == NULL) return NULL;
    value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    if ((*env)->ExceptionCheck(env) || value == NULL) return NULL;
    copy = copyString(env, value);
    (*env)->DeleteLocalRef(env, value);
    return copy;
}

JNIEXPORT void JNICALL
Java_jp_co_beltelio_xcp_job_scan_transfer_TransferRecordInfo_setRecord_1c(JNIEnv *env, jobject self,
        jint jobId, jint result, jint pages, jint year, jint month, jint date, jint day, jint yearday,
        jint hour, jint minute, jint second, jstring id, jstring subid)
{
    char *path, *cid = NULL, *csubid = NULL, when[80];
    FILE *f;
    int failed;
    if (result < 0 || result > 2 || pages < 0) {
        throwCode(env, RECORD_EXCEPTION, RECORD_INVALID_VALUE);
        return;
    }
    path = systemProperty(env, "xcp.job.record.file");
    if ((*env)->ExceptionCheck(env)) { free(path); return; }
    if (path == NULL) { throwCode(env, RECORD_EXCEPTION, RECORD_ERROR_OTHER); return; }
    if (year == -1) {
        strcpy(when, "-");
    } else {
        snprintf(when, sizeof when, "%04d-%02d-%02d %02d:%02d:%02d",
                 year + 1900, month + 1, date, hour, minute, second);
    }
    if (id != NULL) cid = copyString(env, id);
    if (subid != NULL) csubid = copyString(env, subid);
    if ((*env)->ExceptionCheck(env)) { free(path); free(cid); free(csubid); return; }
    errno = 0;
    f = fopen(path, "a");
    if (f == NULL) {
        failed = errno;
    } else {
        failed = 0;
        if (fprintf(f, "%d\t%d\t%d\t%s\t%s\t%s\n", (int) jobId, (int) result, (int) pages, when,
                    cid ? cid : "", csubid ? csubid : "") < 0) failed = errno ? errno : EIO;
        if (fclose(f) != 0 && failed == 0) failed = errno ? errno : EIO;
    }
    free(path);
    free(cid);
    free(csubid);
    if (failed) {
        throwCode(env, RECORD_EXCEPTION, failed == ENOSPC ? RECORD_DISK_FULL_ERROR : RECORD_DISK_ERROR);
    }
}

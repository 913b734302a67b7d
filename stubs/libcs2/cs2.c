/*
 * Stand-in for libcs2 and the CryptoServer device behind it; not the real library.
 *
 * Implements the native methods of BelraTo.CryptoServerCSX as a plain simulated device inside
 * the process, with no network, so that the Java library can be built, loaded and tested here.
 * A device string is "[port@]host"; a device exists for host localhost, and each distinct device
 * string is a device of its own; a null device is the one named in CS2_DEVICE. Users come from
 * the file named in CS2_USERS: "name permission(hex) password [keyname]" a line.
 * The device answers command 0, sub-command 0 (echo); any other command is not found.
 * A cluster opens a list of such devices and falls back from one to the next where a command fails.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The simulated device's own error codes */
#define E_DEV_AUTH_FAILED        ((jint)0xB0010001) /* authentication failed */
#define E_DEV_FUNCTION_NOT_FOUND ((jint)0xB0010002) /* function not found */

#define MAX_CONNECTIONS 256

/* The value of an int constant of a Java class (the E_JCSA_* codes are defined there); db.c uses it too. */
jint java_constant(JNIEnv *env, const char *class_name, const char *name)
{
    jclass cls = (*env)->FindClass(env, class_name);
    return (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"));
}

#define JCSA(name) java_constant(env, "BelraTo/CryptoServer", name)

static void throw_code(JNIEnv *env, jint code)
{
    jclass cls = (*env)->FindClass(env, "BelraTo/CryptoServerException");
    (*env)->Throw(env, (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), code));
}

/* Copies a Java string into buf; NULL for a null string. */
static const char *c_string(JNIEnv *env, jstring string, char *buf, size_t size)
{
    if (string == NULL)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buf, size, "%s", utf);
    (*env)->ReleaseStringUTFChars(env, string, utf);
    return buf;
}

/* ---- devices and connections ---- */

static struct connection {
    int open;
    char device[256];
    int connect_timeout, timeout;
} connections[MAX_CONNECTIONS];

/* Opens a connection to a device; returns its handle, or -1 when there is no such device (or no free slot). */
static int open_device(const char *device, int connect_timeout, int timeout)
{
    if (device == NULL)
        device = getenv("CS2_DEVICE");
    if (device == NULL)
        return -1;
    const char *host = strchr(device, '@');
    if (strcmp(host != NULL ? host + 1 : device, "localhost") != 0)
        return -1;

    for (int handle = 0; handle < MAX_CONNECTIONS; handle++) {
        struct connection *c = &connections[handle];
        if (!c->open) {
            c->open = 1;
            snprintf(c->device, sizeof c->device, "%s", device);
            c->connect_timeout = connect_timeout;
            c->timeout = timeout;
            return handle;
        }
    }
    return -1;
}

static struct connection *connection(jint handle)
{
    return handle >= 0 && handle < MAX_CONNECTIONS && connections[handle].open ? &connections[handle] : NULL;
}

/* Gives an open connection or cluster back; throws E_JCSA_BAD_PARA where its handle is not open (NULL). */
static void *checked(JNIEnv *env, void *open)
{
    if (open == NULL)
        throw_code(env, JCSA("E_JCSA_BAD_PARA"));
    return open;
}

/* The device's command handler: sets *answer, or returns the device's error code. */
static jint device_exec(JNIEnv *env, jint cmd, jint sub_cmd, jbyteArray data, jbyteArray *answer)
{
    if (cmd != 0 || sub_cmd != 0)
        return E_DEV_FUNCTION_NOT_FOUND;

    *answer = NULL;
    if (data != NULL) { /* echo */
        jsize length = (*env)->GetArrayLength(env, data);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        *answer = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, *answer, 0, length, bytes);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    return 0;
}

/* ---- users and session contexts ---- */

/* The permission of a user whose password (and key name, where the users file gives one) match, else -1. */
static long check_user(JNIEnv *env, jstring user, jstring key_name, jbyteArray password)
{
    char user_buf[64], key_buf[64], line[512], name[64], secret[128], key[64];
    const char *u = c_string(env, user, user_buf, sizeof user_buf);
    const char *k = c_string(env, key_name, key_buf, sizeof key_buf);
    const char *path = getenv("CS2_USERS");
    FILE *file;
    unsigned int permission;
    long result = -1;

    if (u == NULL || password == NULL || path == NULL || (file = fopen(path, "r")) == NULL)
        return -1;

    jsize length = (*env)->GetArrayLength(env, password);
    jbyte *bytes = (*env)->GetByteArrayElements(env, password, NULL);
    while (fgets(line, sizeof line, file) != NULL) {
        char *comment = strchr(line, '#');
        if (comment != NULL)
            *comment = '\0';
        key[0] = '\0';
        if (sscanf(line, "%63s %x %127s %63s", name, &permission, secret, key) < 3 || strcmp(name, u) != 0)
            continue;
        if (length == (jsize)strlen(secret) && memcmp(bytes, secret, length) == 0
                && (k != NULL ? key[0] != '\0' && strcmp(k, key) == 0 : key[0] == '\0'))
            result = permission;
        break;
    }
    (*env)->ReleaseByteArrayElements(env, password, bytes, JNI_ABORT);
    fclose(file);
    return result;
}

struct context {
    long permission; /* sum of the permissions of the users that logged on */
    int session;
    int keep_alive;
};

/* The field of a SessionContext that holds its native context. */
static jfieldID context_field(JNIEnv *env, jobject session_context)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, session_context), "context", "J");
}

/* The native context of a SessionContext, created where create is set and there is none yet. */
static struct context *get_context(JNIEnv *env, jobject session_context, int create)
{
    if (session_context == NULL)
        return NULL;
    jfieldID field = context_field(env, session_context);
    struct context *ctx = (struct context *)(intptr_t)(*env)->GetLongField(env, session_context, field);
    if (ctx == NULL && create) {
        ctx = calloc(1, sizeof *ctx);
        (*env)->SetLongField(env, session_context, field, (jlong)(intptr_t)ctx);
    }
    return ctx;
}

static void free_context(JNIEnv *env, jobject session_context)
{
    if (session_context == NULL)
        return;
    free(get_context(env, session_context, 0));
    (*env)->SetLongField(env, session_context, context_field(env, session_context), 0);
}

/* ---- BelraTo.CryptoServerCSX: single device ---- */

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1open_1connection(JNIEnv *env, jobject self, jstring device, jint connect_timeout, jint read_timeout)
{
    char buf[256];
    int handle = open_device(c_string(env, device, buf, sizeof buf), connect_timeout, read_timeout);
    if (handle < 0)
        throw_code(env, JCSA("E_JCSA_NO_DEV"));
    return handle;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1close_1connection(JNIEnv *env, jobject self, jint handle)
{
    struct connection *c = connection(handle);
    if (c != NULL)
        c->open = 0;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1set_1timeout(JNIEnv *env, jobject self, jint handle, jint timeout)
{
    struct connection *c = checked(env, connection(handle));
    if (c != NULL)
        c->timeout = timeout;
}

JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerCSX_cs_1exec_1command(JNIEnv *env, jobject self, jint handle, jobject session_context, jint cmd, jint sub_cmd, jbyteArray data)
{
    jbyteArray answer = NULL;
    jint code;
    if (checked(env, connection(handle)) != NULL && (code = device_exec(env, cmd, sub_cmd, data, &answer)) != 0)
        throw_code(env, code);
    return answer;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1prepare_1auth(JNIEnv *env, jobject self, jint handle, jstring user, jstring sign_name, jbyteArray key, jobject session_context)
{
    if (checked(env, connection(handle)) == NULL)
        return;
    long permission = check_user(env, user, sign_name, key);
    if (permission < 0)
        throw_code(env, E_DEV_AUTH_FAILED);
    else
        get_context(env, session_context, 1)->permission += permission;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1get_1sessionkey_1ex(JNIEnv *env, jobject self, jint handle, jobject session_context)
{
    if (checked(env, connection(handle)) != NULL)
        get_context(env, session_context, 1)->session = 1;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1keep_1session_1alive_1ex(JNIEnv *env, jobject self, jint handle, jobject session_context, jint interval)
{
    if (checked(env, connection(handle)) == NULL)
        return;
    struct context *ctx = get_context(env, session_context, 0);
    if (ctx == NULL || !ctx->session)
        throw_code(env, JCSA("E_JCSA_BAD_PARA")); /* no session to keep alive */
    else
        ctx->keep_alive = interval;
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1get_1auth_1state(JNIEnv *env, jobject self, jint handle, jobject session_context)
{
    if (checked(env, connection(handle)) == NULL)
        return 0;
    struct context *ctx = get_context(env, session_context, 0);
    return ctx != NULL ? (jint)ctx->permission : 0;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1end_1authentication(JNIEnv *env, jobject self, jobject session_context)
{
    free_context(env, session_context);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1end_1session(JNIEnv *env, jobject self, jint handle, jobject session_context)
{
    if (connection(handle) != NULL)
        free_context(env, session_context);
}

/* ---- BelraTo.CryptoServerCSX: cluster ---- */

#define MAX_CLUSTER_DEVICES 32

static struct cluster {
    int open, count, current;
    int handles[MAX_CLUSTER_DEVICES]; /* connection of each device of the list, -1 where it failed to open */
    long permission[MAX_CLUSTER_DEVICES];
    int active[MAX_CLUSTER_DEVICES];
    int timeout, fallback_interval, keep_alive;
    jobject event_handler; /* global reference */
} clusters[MAX_CONNECTIONS];

static struct cluster *cluster(jint handle)
{
    return handle >= 0 && handle < MAX_CONNECTIONS && clusters[handle].open ? &clusters[handle] : NULL;
}

static jstring device_name(JNIEnv *env, struct cluster *c, int i)
{
    return (*env)->NewStringUTF(env, connections[c->handles[i]].device);
}

/* Tells the event handler that device i is now in the DEVICE_STATE_* named by state; true where the handler threw. */
static int state_changed(JNIEnv *env, struct cluster *c, int i, const char *state)
{
    if (c->event_handler == NULL)
        return 0;
    jclass cls = (*env)->FindClass(env, "BelraTo/CryptoServerCluster$EventHandler");
    jstring device = device_name(env, c, i);
    (*env)->CallVoidMethod(env, c->event_handler, (*env)->GetMethodID(env, cls, "stateChanged", "(Ljava/lang/String;I)V"),
            device, java_constant(env, "BelraTo/CryptoServerCluster", state));
    (*env)->DeleteLocalRef(env, device);
    return (*env)->ExceptionCheck(env);
}

/* Reports a failure of device i: as Error(mask, code) in the next free slot of errors, where given, and to the
 * event handler; true where the handler threw. */
static int device_failed(JNIEnv *env, struct cluster *c, int i, jint code, const char *function, jobjectArray errors)
{
    jsize slots = errors != NULL ? (*env)->GetArrayLength(env, errors) : 0;
    for (jsize slot = 0; slot < slots; slot++) {
        jobject used = (*env)->GetObjectArrayElement(env, errors, slot);
        if (used == NULL) {
            jclass cls = (*env)->FindClass(env, "BelraTo/CryptoServerCluster$Error");
            (*env)->SetObjectArrayElement(env, errors, slot,
                    (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(II)V"), 1 << i, code));
            break;
        }
        (*env)->DeleteLocalRef(env, used);
    }

    if (c->event_handler != NULL) {
        jclass cls = (*env)->FindClass(env, "BelraTo/CryptoServerCluster$EventHandler");
        jstring device = device_name(env, c, i);
        (*env)->CallVoidMethod(env, c->event_handler,
                (*env)->GetMethodID(env, cls, "errorOccurred", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V"),
                device, code, (*env)->NewStringUTF(env, function),
                (*env)->NewStringUTF(env, code == E_DEV_AUTH_FAILED ? "authentication failed" : "function not found"));
        (*env)->DeleteLocalRef(env, device);
    }
    return (*env)->ExceptionCheck(env);
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1open(JNIEnv *env, jobject self, jobjectArray devices, jint connect_timeout, jint read_timeout, jint fallback_interval)
{
    jsize count = devices != NULL ? (*env)->GetArrayLength(env, devices) : 0;
    int handle = 0;
    while (handle < MAX_CONNECTIONS && clusters[handle].open)
        handle++;
    if (count > MAX_CLUSTER_DEVICES || handle == MAX_CONNECTIONS) {
        throw_code(env, JCSA("E_JCSA_CLUSTER_OPEN"));
        return -1;
    }

    struct cluster *c = &clusters[handle];
    memset(c, 0, sizeof *c);
    c->count = count;
    c->current = -1;
    for (int i = 0; i < count; i++) {
        char buf[256];
        jstring device = (*env)->GetObjectArrayElement(env, devices, i);
        c->handles[i] = open_device(c_string(env, device, buf, sizeof buf), connect_timeout, read_timeout);
        if (c->handles[i] >= 0 && c->current < 0)
            c->current = i;
        (*env)->DeleteLocalRef(env, device);
    }
    if (c->current < 0) {
        throw_code(env, JCSA("E_JCSA_CLUSTER_OPEN"));
        return -1;
    }
    c->open = 1;
    c->timeout = read_timeout;
    c->fallback_interval = fallback_interval;
    return handle;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1close(JNIEnv *env, jobject self, jint handle)
{
    struct cluster *c = cluster(handle);
    if (c == NULL)
        return;
    for (int i = 0; i < c->count; i++)
        if (c->handles[i] >= 0)
            connections[c->handles[i]].open = 0;
    if (c->event_handler != NULL)
        (*env)->DeleteGlobalRef(env, c->event_handler);
    c->open = 0;
}

JNIEXPORT jstring JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1get_1current_1device(JNIEnv *env, jobject self, jint handle)
{
    struct cluster *c = cluster(handle);
    return c != NULL ? device_name(env, c, c->current) : NULL;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1set_1timeout(JNIEnv *env, jobject self, jint handle, jint timeout)
{
    struct cluster *c = checked(env, cluster(handle));
    if (c != NULL)
        c->timeout = timeout;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1set_1fallback_1interval(JNIEnv *env, jobject self, jint handle, jint fallback_interval)
{
    struct cluster *c = checked(env, cluster(handle));
    if (c != NULL)
        c->fallback_interval = fallback_interval;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1keep_1session_1alive(JNIEnv *env, jobject self, jint handle)
{
    struct cluster *c = checked(env, cluster(handle));
    if (c != NULL)
        c->keep_alive = 1;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1set_1event_1handler(JNIEnv *env, jobject self, jint handle, jobject event_handler)
{
    struct cluster *c = checked(env, cluster(handle));
    if (c == NULL)
        return;
    if (c->event_handler != NULL)
        (*env)->DeleteGlobalRef(env, c->event_handler);
    c->event_handler = (*env)->NewGlobalRef(env, event_handler);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1logon(JNIEnv *env, jobject self, jint handle, jstring user, jstring key_name, jbyteArray data)
{
    struct cluster *c = checked(env, cluster(handle));
    if (c == NULL)
        return;
    long permission = check_user(env, user, key_name, data);
    int logged_on = 0;
    for (int i = 0; i < c->count; i++) {
        if (c->handles[i] < 0)
            continue;
        if (permission < 0) {
            if (device_failed(env, c, i, E_DEV_AUTH_FAILED, "cs_cluster_logon", NULL))
                return;
            continue;
        }
        c->permission[i] = permission;
        c->active[i] = 1;
        logged_on++;
        if (state_changed(env, c, i, "DEVICE_STATE_ACTIVE"))
            return;
    }
    if (!logged_on)
        throw_code(env, JCSA("E_JCSA_CLUSTER_LOGON"));
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1logoff(JNIEnv *env, jobject self, jint handle)
{
    struct cluster *c = checked(env, cluster(handle));
    for (int i = 0; c != NULL && i < c->count; i++) {
        if (c->active[i]) {
            c->active[i] = 0;
            c->permission[i] = 0;
            if (state_changed(env, c, i, "DEVICE_STATE_OPEN"))
                return;
        }
    }
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1get_1auth_1state(JNIEnv *env, jobject self, jint handle)
{
    struct cluster *c = checked(env, cluster(handle));
    return c != NULL ? (jint)c->permission[c->current] : 0;
}

JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerCSX_cs_1cluster_1exec(JNIEnv *env, jobject self, jint handle, jint cmd, jint sub_cmd, jobjectArray errors, jbyteArray data)
{
    struct cluster *c = checked(env, cluster(handle));
    if (c == NULL)
        return NULL;
    /* the current device first, then each next opened device in turn */
    for (int k = 0; k < c->count; k++) {
        int i = (c->current + k) % c->count;
        jbyteArray answer;
        if (c->handles[i] < 0)
            continue;
        jint code = device_exec(env, cmd, sub_cmd, data, &answer);
        if (code == 0) {
            c->current = i;
            return answer;
        }
        if (device_failed(env, c, i, code, "cs_cluster_exec", errors))
            return NULL;
    }
    throw_code(env, JCSA("E_JCSA_CLUSTER_EXEC"));
    return NULL;
}

/*
 * Stand-in for libcs2 and the CryptoServer device behind it; not the real library.
 *
 * Implements the native methods of BelraTo.CryptoServerCSX as a plain simulated device inside
 * the process, with no network, so that the Java library can be built, loaded and tested here.
 * A device string is "[port@]host"; a device exists for host localhost, and each distinct device
 * string is a device of its own; a null device is the one named in CS2_DEVICE. Users come from
 * the file named in CS2_USERS: "name permission(hex) password [keyname]" a line.
 * The device answers command 0, sub-command 0 (echo); any other command is not found.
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

/* The value of an int constant of a Java class (the E_JCSA_* codes are defined there). */
static jint java_constant(JNIEnv *env, const char *class_name, const char *name)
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

/* The open connection of a handle; throws E_JCSA_BAD_PARA and gives NULL when it is not open. */
static struct connection *open_connection(JNIEnv *env, jint handle)
{
    struct connection *c = connection(handle);
    if (c == NULL)
        throw_code(env, JCSA("E_JCSA_BAD_PARA"));
    return c;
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
    FILE *file = path != NULL ? fopen(path, "r") : NULL;
    unsigned int permission;
    long result = -1;

    if (file == NULL || u == NULL || password == NULL) {
        if (file != NULL)
            fclose(file);
        return -1;
    }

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

/* The native context of a SessionContext, created where create is set and there is none yet. */
static struct context *get_context(JNIEnv *env, jobject session_context, int create)
{
    if (session_context == NULL)
        return NULL;
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, session_context), "context", "J");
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
    (*env)->SetLongField(env, session_context,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, session_context), "context", "J"), 0);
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
    struct connection *c = open_connection(env, handle);
    if (c != NULL)
        c->timeout = timeout;
}

JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerCSX_cs_1exec_1command(JNIEnv *env, jobject self, jint handle, jobject session_context, jint cmd, jint sub_cmd, jbyteArray data)
{
    jbyteArray answer = NULL;
    jint code;
    if (open_connection(env, handle) != NULL && (code = device_exec(env, cmd, sub_cmd, data, &answer)) != 0)
        throw_code(env, code);
    return answer;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1prepare_1auth(JNIEnv *env, jobject self, jint handle, jstring user, jstring sign_name, jbyteArray key, jobject session_context)
{
    if (open_connection(env, handle) == NULL)
        return;
    long permission = check_user(env, user, sign_name, key);
    if (permission < 0)
        throw_code(env, E_DEV_AUTH_FAILED);
    else
        get_context(env, session_context, 1)->permission += permission;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1get_1sessionkey_1ex(JNIEnv *env, jobject self, jint handle, jobject session_context)
{
    if (open_connection(env, handle) != NULL)
        get_context(env, session_context, 1)->session = 1;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerCSX_cs_1keep_1session_1alive_1ex(JNIEnv *env, jobject self, jint handle, jobject session_context, jint interval)
{
    if (open_connection(env, handle) == NULL)
        return;
    struct context *ctx = get_context(env, session_context, 0);
    if (ctx == NULL || !ctx->session)
        throw_code(env, JCSA("E_JCSA_BAD_PARA")); /* no session to keep alive */
    else
        ctx->keep_alive = interval;
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerCSX_cs_1get_1auth_1state(JNIEnv *env, jobject self, jint handle, jobject session_context)
{
    if (open_connection(env, handle) == NULL)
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

/*
 * Stand-in for the database functions of libcs2; not the real library.
 *
 * Implements the native methods of BelraTo.CryptoServerDatabase over SQLite: a database file is
 * an SQLite database with one table, records (key BLOB PRIMARY KEY, data BLOB), whose keys sort
 * in unsigned byte order. Every value reaches SQLite as a parameter. Each call sets errorCode of
 * the object: 0, or E_JCSA_DB_JNI_ERR plus one of the errors below.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdlib.h>
#include <string.h>

jint java_constant(JNIEnv *env, const char *class_name, const char *name); /* cs2.c */

#define SDB(name) java_constant(env, "BelraTo/CryptoServerDatabase", name)

/* The stand-in's database errors, added to E_JCSA_DB_JNI_ERR */
enum { DB_NOT_FOUND = 1, DB_KEY_EXISTS, DB_KEY_LENGTH, DB_READ_ONLY, DB_LOCKED, DB_IO };

#define MAX_DATABASES 256

static struct database {
    sqlite3 *db; /* NULL while the handle is free */
    int read_only;
} databases[MAX_DATABASES];

static void set_error(JNIEnv *env, jobject self, int error)
{
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "errorCode", "I"),
            error != 0 ? SDB("E_JCSA_DB_JNI_ERR") + error : 0);
}

static int sql_error(int rc)
{
    return rc == SQLITE_BUSY || rc == SQLITE_LOCKED ? DB_LOCKED : rc == SQLITE_CONSTRAINT ? DB_KEY_EXISTS : DB_IO;
}

/* The database of an open handle; sets the I/O error and gives NULL for any other handle. */
static struct database *database(JNIEnv *env, jobject self, jint handle)
{
    if (handle >= 0 && handle < MAX_DATABASES && databases[handle].db != NULL)
        return &databases[handle];
    set_error(env, self, DB_IO);
    return NULL;
}

/* Prepares sql with the arrays key and data (where given) bound to its parameters ?1 and ?2. */
static int prepare(JNIEnv *env, sqlite3 *db, const char *sql, jbyteArray key, jbyteArray data, sqlite3_stmt **stmt)
{
    jbyteArray params[2] = { key, data };
    int rc = sqlite3_prepare_v2(db, sql, -1, stmt, NULL);
    for (int i = 0; rc == SQLITE_OK && i < 2; i++) {
        if (params[i] == NULL)
            continue;
        jbyte *bytes = (*env)->GetByteArrayElements(env, params[i], NULL);
        rc = sqlite3_bind_blob(*stmt, i + 1, bytes, (*env)->GetArrayLength(env, params[i]), SQLITE_TRANSIENT);
        (*env)->ReleaseByteArrayElements(env, params[i], bytes, JNI_ABORT);
    }
    return rc;
}

/* Runs a statement that changes records; the error, or 0, or DB_NOT_FOUND where no record changed. */
static int change(JNIEnv *env, struct database *d, const char *sql, jbyteArray key, jbyteArray data)
{
    sqlite3_stmt *stmt = NULL;
    if (d->read_only)
        return DB_READ_ONLY;
    int rc = prepare(env, d->db, sql, key, data, &stmt);
    if (rc == SQLITE_OK)
        rc = sqlite3_step(stmt);
    sqlite3_finalize(stmt);
    return rc != SQLITE_DONE ? sql_error(rc) : sqlite3_changes(d->db) == 0 ? DB_NOT_FOUND : 0;
}

/* The length of the keys in the file (0 while it is empty) into *length; the error, or 0. */
static int index_length(struct database *d, int *length)
{
    sqlite3_stmt *stmt = NULL;
    int rc = sqlite3_prepare_v2(d->db, "SELECT length(key) FROM records LIMIT 1", -1, &stmt, NULL);
    if (rc == SQLITE_OK)
        rc = sqlite3_step(stmt);
    *length = rc == SQLITE_ROW ? sqlite3_column_int(stmt, 0) : 0;
    sqlite3_finalize(stmt);
    return rc == SQLITE_ROW || rc == SQLITE_DONE ? 0 : sql_error(rc);
}

/* Runs an SQL statement without parameters; the error, or 0. */
static int exec_sql(struct database *d, const char *sql)
{
    int rc = sqlite3_exec(d->db, sql, NULL, NULL, NULL);
    return rc == SQLITE_OK ? 0 : sql_error(rc);
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerDatabase_nopen(JNIEnv *env, jobject self, jbyteArray name, jint flags, jint mode)
{
    int handle = 0, error = DB_IO; /* flags are the SDB_* flags; mode has no use over SQLite */
    while (handle < MAX_DATABASES && databases[handle].db != NULL)
        handle++;
    if (handle == MAX_DATABASES) {
        set_error(env, self, DB_IO);
        return -1;
    }

    struct database *d = &databases[handle];
    jsize length = (*env)->GetArrayLength(env, name);
    char *path = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, name, 0, length, (jbyte *)path);
    if (sqlite3_open_v2(path, &d->db, SQLITE_OPEN_READWRITE | (flags & SDB("SDB_CREAT") ? SQLITE_OPEN_CREATE : 0), NULL) == SQLITE_OK)
        error = exec_sql(d, "CREATE TABLE IF NOT EXISTS records (key BLOB PRIMARY KEY, data BLOB)");
    if (error == 0 && (flags & SDB("SDB_LOCK")))
        error = exec_sql(d, "BEGIN EXCLUSIVE");
    free(path);
    if (error != 0) {
        sqlite3_close(d->db);
        d->db = NULL;
        set_error(env, self, error);
        return -1;
    }
    d->read_only = !(flags & SDB("SDB_RDWR"));
    set_error(env, self, 0);
    return handle;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nclose(JNIEnv *env, jobject self, jint handle)
{
    struct database *d = database(env, self, handle);
    if (d == NULL)
        return;
    if (!sqlite3_get_autocommit(d->db)) /* locked: what was written stays */
        exec_sql(d, "COMMIT");
    sqlite3_close(d->db);
    d->db = NULL;
    set_error(env, self, 0);
}

JNIEXPORT jint JNICALL Java_BelraTo_CryptoServerDatabase_ngetidxlen(JNIEnv *env, jobject self, jint handle)
{
    struct database *d = database(env, self, handle);
    int length = 0;
    if (d != NULL)
        set_error(env, self, index_length(d, &length));
    return length;
}

JNIEXPORT jbyteArray JNICALL Java_BelraTo_CryptoServerDatabase_nfind(JNIEnv *env, jobject self, jint handle, jint idx, jbyteArray key)
{
    struct database *d = database(env, self, handle);
    sqlite3_stmt *stmt = NULL;
    jbyteArray record = NULL;
    if (d == NULL)
        return NULL;

    const char *sql = idx == SDB("SDB_GTEQ") ? "SELECT key, data FROM records WHERE key >= ?1 ORDER BY key LIMIT 1"
            : idx == SDB("SDB_GREATER") ? "SELECT key, data FROM records WHERE key > ?1 ORDER BY key LIMIT 1"
            : "SELECT key, data FROM records WHERE key = ?1";
    int rc = prepare(env, d->db, sql, key, NULL, &stmt);
    if (rc == SQLITE_OK)
        rc = sqlite3_step(stmt);
    if (rc == SQLITE_ROW) { /* the record as key followed by data */
        int key_length = sqlite3_column_bytes(stmt, 0), data_length = sqlite3_column_bytes(stmt, 1);
        record = (*env)->NewByteArray(env, key_length + data_length);
        (*env)->SetByteArrayRegion(env, record, 0, key_length, sqlite3_column_blob(stmt, 0));
        (*env)->SetByteArrayRegion(env, record, key_length, data_length, sqlite3_column_blob(stmt, 1));
    }
    sqlite3_finalize(stmt);
    set_error(env, self, rc == SQLITE_ROW ? 0 : rc == SQLITE_DONE ? DB_NOT_FOUND : sql_error(rc));
    return record;
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_ninsert(JNIEnv *env, jobject self, jint handle, jbyteArray key, jbyteArray data)
{
    struct database *d = database(env, self, handle);
    int length = 0, error;
    if (d == NULL)
        return;
    error = d->read_only ? DB_READ_ONLY : index_length(d, &length);
    if (error == 0 && length != 0 && key != NULL && length != (*env)->GetArrayLength(env, key))
        error = DB_KEY_LENGTH;
    if (error == 0)
        error = change(env, d, "INSERT INTO records (key, data) VALUES (?1, ?2)", key, data);
    set_error(env, self, error);
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nupdate(JNIEnv *env, jobject self, jint handle, jbyteArray key, jbyteArray data)
{
    struct database *d = database(env, self, handle);
    if (d != NULL)
        set_error(env, self, change(env, d, "UPDATE records SET data = ?2 WHERE key = ?1", key, data));
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_ndelete(JNIEnv *env, jobject self, jint handle, jbyteArray key)
{
    struct database *d = database(env, self, handle);
    if (d != NULL)
        set_error(env, self, change(env, d, "DELETE FROM records WHERE key = ?1", key, NULL));
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nlock(JNIEnv *env, jobject self, jint handle)
{
    struct database *d = database(env, self, handle);
    if (d != NULL)
        set_error(env, self, exec_sql(d, "BEGIN EXCLUSIVE"));
}

JNIEXPORT void JNICALL Java_BelraTo_CryptoServerDatabase_nunlock(JNIEnv *env, jobject self, jint handle)
{
    struct database *d = database(env, self, handle);
    if (d != NULL)
        set_error(env, self, exec_sql(d, "COMMIT"));
}

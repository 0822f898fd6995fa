/*
 * Stand-in for the View connection server's client library (JNI library "viewServerInfo"):
 * the four native methods of com.soltevo.kamino.server.view.ViewServerInfo, over a plain file
 * store instead of a connection server.
 *
 * The store is the folder named by the environment variable VIEW_STANDIN_DIR; one sub-folder
 * per connection server (named as the host is given):
 *   <dir>/<host>/logins        one accepted login a line: "user@domain password" (the password
 *                              is the rest of the line; user@domain compares without case)
 *   <dir>/<host>/vcenters      one vCenter a line: "guid address [address...]"
 *   <dir>/<host>/pools/<pool>  one file a pool; first line "vcdn type access" (type manual or
 *                              automated, access dedicated or floating), then one imported
 *                              desktop a line: "name<TAB>moid<TAB>domain<TAB>datacenter"
 * Return codes are LDAP result codes: 0 success, 1 operations error (store I/O), 32 no such
 * object (no vCenter matches the addresses, or missing pool), 34 bad name, 49 invalid
 * credentials, 68 already exists (new pool that exists), 81 server down (no store, or no
 * folder for the host).
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define RC_OK 0
#define RC_OPERATIONS_ERROR 1
#define RC_NO_SUCH_OBJECT 32
#define RC_INVALID_DN_SYNTAX 34
#define RC_INVALID_CREDENTIALS 49
#define RC_ALREADY_EXISTS 68
#define RC_SERVER_DOWN 81

#define RET_CLASS "com/soltevo/kamino/server/view/ViewServerRet"
#define POOL_CLASS "com/soltevo/kamino/server/view/ViewPool"

static char *jstr(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void chomp(char *s)
{
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r'))
        s[--n] = '\0';
}

static int bad_name(const char *s)
{
    return s[0] == '\0' || s[0] == '.' || strchr(s, '/') != NULL;
}

/* Path of the host's folder (or a file in it) into buf; 81 when there is no such server. */
static int host_path(char *buf, size_t len, const char *host, const char *file)
{
    const char *dir = getenv("VIEW_STANDIN_DIR");
    struct stat st;
    if (dir == NULL || bad_name(host))
        return RC_SERVER_DOWN;
    snprintf(buf, len, "%s/%s", dir, host);
    if (stat(buf, &st) != 0 || !S_ISDIR(st.st_mode))
        return RC_SERVER_DOWN;
    if (file != NULL)
        snprintf(buf, len, "%s/%s/%s", dir, host, file);
    return RC_OK;
}

static int check_login(const char *host, const char *logon, const char *password)
{
    char path[4096], line[1024];
    int rc = host_path(path, sizeof path, host, "logins");
    if (rc != RC_OK)
        return rc;
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return RC_INVALID_CREDENTIALS;
    rc = RC_INVALID_CREDENTIALS;
    while (rc != RC_OK && fgets(line, sizeof line, f) != NULL) {
        chomp(line);
        char *sp = strchr(line, ' ');
        if (sp == NULL)
            continue;
        *sp = '\0';
        if (strcasecmp(line, logon) == 0 && strcmp(sp + 1, password) == 0)
            rc = RC_OK;
    }
    fclose(f);
    return rc;
}

/* GUID of the host's vCenter entry that has one of the addresses; 32 when none does. */
static int find_vcdn(JNIEnv *env, const char *host, jobjectArray addresses, char *out, size_t len)
{
    char path[4096], line[1024];
    int rc = host_path(path, sizeof path, host, "vcenters");
    if (rc != RC_OK)
        return rc;
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return RC_NO_SUCH_OBJECT;
    jsize n = addresses == NULL ? 0 : (*env)->GetArrayLength(env, addresses);
    rc = RC_NO_SUCH_OBJECT;
    while (rc != RC_OK && fgets(line, sizeof line, f) != NULL) {
        chomp(line);
        char *save = NULL;
        char *guid = strtok_r(line, " \t", &save);
        char *addr;
        while (guid != NULL && rc != RC_OK && (addr = strtok_r(NULL, " \t", &save)) != NULL) {
            for (jsize i = 0; i < n && rc != RC_OK; i++) {
                char *a = jstr(env, (jstring)(*env)->GetObjectArrayElement(env, addresses, i));
                if (strcasecmp(a, addr) == 0) {
                    snprintf(out, len, "%s", guid);
                    rc = RC_OK;
                }
                free(a);
            }
        }
    }
    fclose(f);
    return rc;
}

/* Reads a pool file's first line: "vcdn type access". */
static int read_pool_header(const char *path, char *vcdn, char *type, char *access)
{
    char line[1024];
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return RC_NO_SUCH_OBJECT;
    int ok = fgets(line, sizeof line, f) != NULL && sscanf(line, "%255s %31s %31s", vcdn, type, access) == 3;
    fclose(f);
    return ok ? RC_OK : RC_OPERATIONS_ERROR;
}

static jobject new_ret(JNIEnv *env, int rc, const char *vcdn, jobjectArray pools)
{
    jclass cls = (*env)->FindClass(env, RET_CLASS);
    if (cls == NULL)
        return NULL;
    jobject ret = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, ret, (*env)->GetFieldID(env, cls, "returnCode", "I"), rc);
    if (vcdn != NULL)
        (*env)->SetObjectField(env, ret, (*env)->GetFieldID(env, cls, "vcdn", "Ljava/lang/String;"),
                               (*env)->NewStringUTF(env, vcdn));
    if (pools != NULL)
        (*env)->SetObjectField(env, ret, (*env)->GetFieldID(env, cls, "pools", "[L" POOL_CLASS ";"), pools);
    return ret;
}

static void set_string(JNIEnv *env, jclass cls, jobject obj, const char *field, const char *value)
{
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, value));
}

JNIEXPORT jint JNICALL Java_com_soltevo_kamino_server_view_ViewServerInfo_validateCredentials(
    JNIEnv *env, jclass clazz, jstring jhost, jstring jlogon, jstring jpassword)
{
    char *host = jstr(env, jhost), *logon = jstr(env, jlogon), *password = jstr(env, jpassword);
    int rc = check_login(host, logon, password);
    free(host);
    free(logon);
    free(password);
    return rc;
}

JNIEXPORT jobject JNICALL Java_com_soltevo_kamino_server_view_ViewServerInfo_getVirtualCenterGUID(
    JNIEnv *env, jclass clazz, jstring jhost, jstring jlogon, jstring jpassword, jobjectArray addresses)
{
    char *host = jstr(env, jhost), *logon = jstr(env, jlogon), *password = jstr(env, jpassword);
    char vcdn[256] = "";
    int rc = check_login(host, logon, password);
    if (rc == RC_OK)
        rc = find_vcdn(env, host, addresses, vcdn, sizeof vcdn);
    free(host);
    free(logon);
    free(password);
    return new_ret(env, rc, rc == RC_OK ? vcdn : NULL, NULL);
}

JNIEXPORT jobject JNICALL Java_com_soltevo_kamino_server_view_ViewServerInfo_getPools(
    JNIEnv *env, jclass clazz, jstring jhost, jstring jlogon, jstring jpassword, jboolean manualPoolsOnly)
{
    char *host = jstr(env, jhost), *logon = jstr(env, jlogon), *password = jstr(env, jpassword);
    char path[4096], file[4352], vcdn[256], type[32], access[32];
    char **names = NULL, **vcdns = NULL;
    int count = 0;
    jobjectArray pools = NULL;
    int rc = check_login(host, logon, password);
    if (rc == RC_OK)
        rc = host_path(path, sizeof path, host, "pools");
    if (rc == RC_OK) {
        DIR *d = opendir(path);
        struct dirent *e;
        while (d != NULL && (e = readdir(d)) != NULL) {
            if (e->d_name[0] == '.')
                continue;
            snprintf(file, sizeof file, "%s/%s", path, e->d_name);
            if (read_pool_header(file, vcdn, type, access) != RC_OK)
                continue;
            if (manualPoolsOnly && strcasecmp(type, "manual") != 0)
                continue;
            names = realloc(names, (count + 1) * sizeof *names);
            vcdns = realloc(vcdns, (count + 1) * sizeof *vcdns);
            names[count] = strdup(e->d_name);
            vcdns[count++] = strdup(vcdn);
        }
        if (d != NULL)
            closedir(d);
        jclass cls = (*env)->FindClass(env, POOL_CLASS);
        if (cls == NULL)
            return NULL;
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
        if (init == NULL)
            (*env)->ExceptionClear(env);
        pools = (*env)->NewObjectArray(env, count, cls, NULL);
        for (int i = 0; i < count; i++) {
            jobject pool = init != NULL ? (*env)->NewObject(env, cls, init) : (*env)->AllocObject(env, cls);
            set_string(env, cls, pool, "name", names[i]);
            set_string(env, cls, pool, "vcdn", vcdns[i]);
            (*env)->SetObjectArrayElement(env, pools, i, pool);
            (*env)->DeleteLocalRef(env, pool);
            free(names[i]);
            free(vcdns[i]);
        }
        free(names);
        free(vcdns);
    }
    free(host);
    free(logon);
    free(password);
    return new_ret(env, rc, NULL, pools);
}

JNIEXPORT jint JNICALL Java_com_soltevo_kamino_server_view_ViewServerInfo_importPool(
    JNIEnv *env, jclass clazz, jstring jhost, jstring jlogon, jstring jpassword, jobjectArray addresses,
    jint accessMode, jint poolType, jobjectArray vms)
{
    static const char *fields[] = {"pool", "name", "moid", "domain", "datacenter"};
    char *host = jstr(env, jhost), *logon = jstr(env, jlogon), *password = jstr(env, jpassword);
    char vcdn[256] = "", path[4096], file[4352], pvcdn[256], type[32], access[32];
    jsize n = vms == NULL ? 0 : (*env)->GetArrayLength(env, vms);
    char **created = calloc(n + 1, sizeof *created);
    int ncreated = 0;
    int rc = check_login(host, logon, password);
    if (rc == RC_OK)
        rc = find_vcdn(env, host, addresses, vcdn, sizeof vcdn);
    if (rc == RC_OK) {
        rc = host_path(path, sizeof path, host, "pools");
        mkdir(path, 0755);
    }
    jclass cls = (*env)->FindClass(env, "com/soltevo/kamino/server/view/DesktopSource");
    for (jsize i = 0; rc == RC_OK && cls != NULL && i < n; i++) {
        jobject vm = (*env)->GetObjectArrayElement(env, vms, i);
        char *v[5];
        for (int k = 0; k < 5; k++)
            v[k] = jstr(env, (jstring)(*env)->GetObjectField(
                                  env, vm, (*env)->GetFieldID(env, cls, fields[k], "Ljava/lang/String;")));
        if (bad_name(v[0])) {
            rc = RC_INVALID_DN_SYNTAX;
        } else {
            snprintf(file, sizeof file, "%s/%s", path, v[0]);
            int known = 0;
            for (int k = 0; k < ncreated; k++)
                known |= strcmp(created[k], v[0]) == 0;
            int exists = read_pool_header(file, pvcdn, type, access) == RC_OK;
            if (poolType == 0 && exists && !known) {
                rc = RC_ALREADY_EXISTS; /* PoolType.NEW: the pool must not exist yet */
            } else if (poolType != 0 && !exists) {
                rc = RC_NO_SUCH_OBJECT; /* PoolType.EXISTING: the pool must exist */
            } else {
                FILE *f = fopen(file, "a");
                if (f == NULL) {
                    rc = RC_OPERATIONS_ERROR;
                } else {
                    if (!exists) {
                        fprintf(f, "%s manual %s\n", vcdn, accessMode == 0 ? "dedicated" : "floating");
                        created[ncreated++] = strdup(v[0]);
                    }
                    fprintf(f, "%s\t%s\t%s\t%s\n", v[1], v[2], v[3], v[4]);
                    if (fclose(f) != 0)
                        rc = RC_OPERATIONS_ERROR;
                }
            }
        }
        for (int k = 0; k < 5; k++)
            free(v[k]);
        (*env)->DeleteLocalRef(env, vm);
    }
    if (cls == NULL && rc == RC_OK)
        rc = RC_OPERATIONS_ERROR;
    for (int k = 0; k < ncreated; k++)
        free(created[k]);
    free(created);
    free(host);
    free(logon);
    free(password);
    return rc;
}

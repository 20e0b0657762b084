/*
 * Stand-in for the native ActiveUpdate library libfpsa-au-jni (the AU client and its server are
 * not available here). Only the two natives that UpdateManager calls are here, reading their
 * arguments in the order UpdateManager passes them: the AU address 6th, the old build 7th, then
 * the pattern folder and the AU folder.
 *
 * The AU server is a folder named by a file: URL (the app's au_address), holding
 *   version   the build number of the pattern it serves
 *   pattern/  the pattern files
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define UPDATE_RESULT_SUCCESSFUL 0
#define UPDATE_RESULT_FAIL 7
#define UPDATE_INFO_NEED_UPDATE (-1)
#define UPDATE_INFO_UPTODATE (-2)
#define UPDATE_INFO_NEWER (-3)
#define UPDATE_INFO_FAIL (-4)

/* The server folder of a file: URL, or 0 when the address is not one. */
static int server_folder(JNIEnv *env, jstring address, char *out, size_t size) {
    const char *url;
    int ok = 0;
    if (address == NULL) return 0;
    url = (*env)->GetStringUTFChars(env, address, NULL);
    if (url != NULL && strncmp(url, "file://", 7) == 0 && strlen(url + 7) < size) {
        strcpy(out, url + 7);
        ok = 1;
    }
    if (url != NULL) (*env)->ReleaseStringUTFChars(env, address, url);
    return ok;
}

/* The build number in <folder>/version, or -1 when it cannot be read. */
static long server_build(const char *folder) {
    char path[PATH_MAX];
    long build = -1;
    FILE *f;
    snprintf(path, sizeof path, "%s/version", folder);
    f = fopen(path, "r");
    if (f == NULL) return -1;
    if (fscanf(f, "%ld", &build) != 1) build = -1;
    fclose(f);
    return build;
}

/* Total size of the regular files under path. */
static long long tree_size(const char *path) {
    struct stat st;
    DIR *dir;
    struct dirent *e;
    long long total = 0;
    if (stat(path, &st) != 0) return 0;
    if (!S_ISDIR(st.st_mode)) return S_ISREG(st.st_mode) ? (long long) st.st_size : 0;
    dir = opendir(path);
    if (dir == NULL) return 0;
    while ((e = readdir(dir)) != NULL) {
        char child[PATH_MAX];
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        snprintf(child, sizeof child, "%s/%s", path, e->d_name);
        total += tree_size(child);
    }
    closedir(dir);
    return total;
}

static int copy_file(const char *from, const char *to) {
    char buf[8192];
    size_t n;
    int ok = 1;
    FILE *in = fopen(from, "rb");
    FILE *out;
    if (in == NULL) return 0;
    out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return 0;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            ok = 0;
            break;
        }
    }
    if (ferror(in)) ok = 0;
    fclose(in);
    if (fclose(out) != 0) ok = 0;
    return ok;
}

/* Copies the tree under from into to, creating folders as needed. */
static int copy_tree(const char *from, const char *to) {
    struct stat st;
    DIR *dir;
    struct dirent *e;
    int ok = 1;
    if (stat(from, &st) != 0) return 0;
    if (!S_ISDIR(st.st_mode)) return copy_file(from, to);
    if (mkdir(to, 0700) != 0 && errno != EEXIST) return 0;
    dir = opendir(from);
    if (dir == NULL) return 0;
    while (ok && (e = readdir(dir)) != NULL) {
        char src[PATH_MAX], dst[PATH_MAX];
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        snprintf(src, sizeof src, "%s/%s", from, e->d_name);
        snprintf(dst, sizeof dst, "%s/%s", to, e->d_name);
        ok = copy_tree(src, dst);
    }
    closedir(dir);
    return ok;
}

/* Creates path and its parents. */
static int make_dirs(const char *path) {
    char tmp[PATH_MAX];
    char *p;
    if (strlen(path) >= sizeof tmp) return 0;
    strcpy(tmp, path);
    for (p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(tmp, 0700) != 0 && errno != EEXIST) return 0;
            *p = '/';
        }
    }
    return mkdir(tmp, 0700) == 0 || errno == EEXIST;
}

JNIEXPORT jint JNICALL Java_com_minezo_fpsa_jni_FpsaAuJni_getUpdateInfo(JNIEnv *env, jclass cls,
        jstring proxy, jint port, jstring user, jstring password, jint proxyFlag,
        jstring auAddress, jint oldBuild, jstring patternPath, jstring auPath) {
    char folder[PATH_MAX], pattern[PATH_MAX];
    long build;
    jmethodID cb;
    if (!server_folder(env, auAddress, folder, sizeof folder)) return UPDATE_INFO_FAIL;
    build = server_build(folder);
    if (build < 0) return UPDATE_INFO_FAIL;
    if (build == oldBuild) return UPDATE_INFO_UPTODATE;
    if (build < oldBuild) return UPDATE_INFO_NEWER;

    cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetUpdateMessage", "(Ljava/lang/String;I)V");
    if (cb == NULL) return UPDATE_INFO_FAIL;
    (*env)->CallStaticVoidMethod(env, cls, cb, (*env)->NewStringUTF(env, ""), (jint) build);
    snprintf(pattern, sizeof pattern, "%s/pattern", folder);
    cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetPatternTotalSize", "(I)V");
    if (cb == NULL) return UPDATE_INFO_FAIL;
    (*env)->CallStaticVoidMethod(env, cls, cb, (jint) tree_size(pattern));
    return UPDATE_INFO_NEED_UPDATE;
}

JNIEXPORT jint JNICALL Java_com_minezo_fpsa_jni_FpsaAuJni_update(JNIEnv *env, jclass cls,
        jstring proxy, jint port, jstring user, jstring password, jint proxyFlag,
        jstring auAddress, jint oldBuild, jstring appVersion, jstring patternPath, jstring auPath) {
    char folder[PATH_MAX], from[PATH_MAX];
    const char *to;
    int ok;
    if (!server_folder(env, auAddress, folder, sizeof folder) || patternPath == NULL) {
        return UPDATE_RESULT_FAIL;
    }
    snprintf(from, sizeof from, "%s/pattern", folder);
    to = (*env)->GetStringUTFChars(env, patternPath, NULL);
    if (to == NULL) return UPDATE_RESULT_FAIL;
    ok = make_dirs(to) && copy_tree(from, to);
    (*env)->ReleaseStringUTFChars(env, patternPath, to);
    return ok ? UPDATE_RESULT_SUCCESSFUL : UPDATE_RESULT_FAIL;
}

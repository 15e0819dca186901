/*
 * STAND-IN for the app's native core libbelledor_jni (not the real core).
 *
 * The real core obtains a TURN relay through a VK call and carries WireGuard over it; it is not in
 * this repository. This stand-in implements only the Native methods that VpnTunnelService calls, so
 * that the app's own code runs: it keeps sessions by handle, checks what the app hands it (a config
 * without a VK call link or without a server is refused), reads the TUN fd in a thread and counts
 * packets, and logs every call to the core log file. It talks to no server: the relay is this
 * machine's loopback and a WRAP-A profile is made from fresh random keys. The system property
 * belledor.standin.answerMs (default 0) is how long the session and the profile take to arrive;
 * turning the session off meanwhile ends either wait with a failure.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_SESSIONS 64
#define VK_CALL_PREFIX "https://vk.com/call/join/"

struct session {
    volatile int live;
    int attached;
    volatile int lost;
    volatile int stop;
    int fd;
    int wrap_a;
    char vk[1024];
    pthread_t reader;
    long long packets;
    long long tx_bytes;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct session sessions[MAX_SESSIONS + 1];
static int next_handle = 1;
static long long health_checks;
static char log_path[4096];
static char auth_error[256];

static void core_log(const char *fmt, ...) {
    pthread_mutex_lock(&lock);
    FILE *f = log_path[0] ? fopen(log_path, "a") : NULL;
    if (f) {
        va_list ap;
        va_start(ap, fmt);
        fputs("[core stand-in] ", f);
        vfprintf(f, fmt, ap);
        fputc('\n', f);
        va_end(ap);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

static struct session *live_session(int h) {
    return h > 0 && h <= MAX_SESSIONS && sessions[h].live ? &sessions[h] : NULL;
}

/* The string value of "key" in a flat JSON object, with \" \\ \/ unescaped; 1 when found. */
static int json_string(const char *json, const char *key, char *out, size_t n) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p) return 0;
    p += strlen(pattern);
    while (*p == ' ' || *p == ':') p++;
    if (*p++ != '"') return 0;
    size_t i = 0;
    for (; *p && *p != '"'; p++) {
        if (*p == '\\' && p[1]) p++;
        if (i + 1 < n) out[i++] = *p;
    }
    out[i] = 0;
    return *p == '"';
}

static int is_hex64_after(const char *text, const char *name) {
    const char *p = strstr(text, name);
    if (!p) return 0;
    p += strlen(name);
    for (int i = 0; i < 64; i++)
        if (!strchr("0123456789abcdef", p[i]) || !p[i]) return 0;
    return p[64] == '\n' || p[64] == 0;
}

static void random_hex(char *out, int bytes) {
    unsigned char buf[64];
    int fd = open("/dev/urandom", O_RDONLY);
    ssize_t got = fd >= 0 ? read(fd, buf, bytes) : -1;
    if (fd >= 0) close(fd);
    if (got != bytes) memset(buf, 0x5a, bytes);
    for (int i = 0; i < bytes; i++) sprintf(out + 2 * i, "%02x", buf[i]);
}

static void *read_tun(void *arg) {
    struct session *s = arg;
    unsigned char packet[65536];
    while (!s->stop) {
        struct pollfd p = {s->fd, POLLIN, 0};
        int r = poll(&p, 1, 200);
        if (r == 0 || (r < 0 && errno == EINTR)) continue;
        ssize_t n = r < 0 ? -1 : read(s->fd, packet, sizeof packet);
        if (n <= 0) {
            s->lost = 1;
            core_log("TUN closed: session lost");
            break;
        }
        pthread_mutex_lock(&lock);
        s->packets++;
        s->tx_bytes += n;
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* Waits belledor.standin.answerMs for an answer; 0 when the session was turned off meanwhile. */
static int await_answer(JNIEnv *env, struct session *s) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, str(env, "belledor.standin.answerMs"));
    long ms = 0;
    if (v) {
        const char *c = (*env)->GetStringUTFChars(env, v, NULL);
        ms = atol(c);
        (*env)->ReleaseStringUTFChars(env, v, c);
    }
    for (long waited = 0; waited < ms && !s->stop; waited += 10) usleep(10000);
    return !s->stop;
}

JNIEXPORT void JNICALL Java_com_belledor_android_Native_setLogFilePath(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(log_path, sizeof log_path, "%s", p);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    core_log("log file set");
}

JNIEXPORT jstring JNICALL Java_com_belledor_android_Native_version(JNIEnv *env, jclass c) {
    core_log("version");
    return str(env, "stand-in 0.1 (stubs/belledor_jni.c, no TURN, no WireGuard)");
}

JNIEXPORT jint JNICALL Java_com_belledor_android_Native_start(JNIEnv *env, jclass c, jstring config) {
    const char *cfg = (*env)->GetStringUTFChars(env, config, NULL);
    char vk[1024] = "", peer[256] = "";
    const char *b = cfg + strspn(cfg, " \t\r\n");
    size_t len = strlen(cfg);
    while (len > 0 && strchr(" \t\r\n", cfg[len - 1])) len--;
    int json = *b == '{' && len > 0 && cfg[len - 1] == '}';
    int has_vk = json && json_string(cfg, "vk", vk, sizeof vk) && vk[0];
    json_string(cfg, "peer", peer, sizeof peer);
    int wrap_a = json && strstr(cfg, "\"wrap_a\":true") != NULL;
    (*env)->ReleaseStringUTFChars(env, config, cfg);
    if (!json) { core_log("start: config is not JSON"); return -1; }
    if (!has_vk) { core_log("start: config has no VK call link"); return -2; }
    if (!peer[0]) { core_log("start: config names no server (peer)"); return -3; }

    pthread_mutex_lock(&lock);
    int h = -4;
    for (int tries = 0; tries < MAX_SESSIONS; tries++) {
        int cand = next_handle;
        next_handle = next_handle % MAX_SESSIONS + 1;
        if (!sessions[cand].live) { h = cand; break; }
    }
    if (h > 0) {
        memset(&sessions[h], 0, sizeof sessions[h]);
        sessions[h].live = 1;
        sessions[h].fd = -1;
        sessions[h].wrap_a = wrap_a;
        snprintf(sessions[h].vk, sizeof sessions[h].vk, "%s", vk);
    }
    pthread_mutex_unlock(&lock);
    core_log("start: handle=%d peer=%s vk=%s wrap_a=%d", h, peer, vk, wrap_a);
    return h;
}

JNIEXPORT jint JNICALL Java_com_belledor_android_Native_waitReady(JNIEnv *env, jclass c, jint h, jint ms) {
    struct session *s = live_session(h);
    int code = 1;
    if (!s) {
        code = -1;
        snprintf(auth_error, sizeof auth_error, "no session %d", h);
    } else if (!await_answer(env, s)) {
        code = -1;
        snprintf(auth_error, sizeof auth_error, "session %d turned off", h);
    } else if (strncmp(s->vk, VK_CALL_PREFIX, strlen(VK_CALL_PREFIX)) != 0 || !s->vk[strlen(VK_CALL_PREFIX)]) {
        code = -2;
        snprintf(auth_error, sizeof auth_error, "not a VK call link: %s", s->vk);
    } else {
        auth_error[0] = 0;
    }
    core_log("waitReady: handle=%d -> %d %s", h, code, auth_error);
    return code;
}

JNIEXPORT jstring JNICALL Java_com_belledor_android_Native_authError(JNIEnv *env, jclass c) {
    return str(env, auth_error);
}

JNIEXPORT jstring JNICALL Java_com_belledor_android_Native_relayIP(JNIEnv *env, jclass c, jint h) {
    core_log("relayIP: handle=%d", h);
    return str(env, live_session(h) ? "127.0.0.1" : "");
}

JNIEXPORT jstring JNICALL Java_com_belledor_android_Native_waitWrapAProvision(JNIEnv *env, jclass c, jint h, jint ms) {
    struct session *s = live_session(h);
    if (!s || !s->wrap_a || !await_answer(env, s)) {
        core_log("waitWrapAProvision: handle=%d has no WRAP-A profile", h);
        return str(env, "");
    }
    char priv[65], pub[65], profile[512];
    random_hex(priv, 32);
    random_hex(pub, 32);
    snprintf(profile, sizeof profile,
             "{\"uapi\":\"private_key=%s\\npublic_key=%s\\nallowed_ip=0.0.0.0/0\\n\","
             "\"address\":\"10.66.%d.%d/32\",\"dns\":\"10.66.0.1\",\"mtu\":1340}",
             priv, pub, h / 250, h % 250 + 2);
    core_log("waitWrapAProvision: handle=%d profile issued", h);
    return str(env, profile);
}

JNIEXPORT jint JNICALL Java_com_belledor_android_Native_attach(JNIEnv *env, jclass c, jint h, jstring uapi, jint tunFd) {
    const char *u = (*env)->GetStringUTFChars(env, uapi, NULL);
    int keys = is_hex64_after(u, "private_key=") && is_hex64_after(u, "public_key=");
    (*env)->ReleaseStringUTFChars(env, uapi, u);
    struct session *s = live_session(h);
    if (!s) { core_log("attach: no session %d", h); return -1; }
    if (!keys) { core_log("attach: UAPI lacks a 64-hex private_key and public_key"); return -2; }
    if (s->attached) { core_log("attach: handle=%d already attached", h); return -3; }
    if (fcntl(tunFd, F_GETFD) == -1) { core_log("attach: fd %d is not open", tunFd); return -4; }
    s->fd = dup(tunFd);
    s->attached = 1;
    pthread_create(&s->reader, NULL, read_tun, s);
    core_log("attach: handle=%d tun fd=%d", h, tunFd);
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_belledor_android_Native_stats(JNIEnv *env, jclass c, jint h) {
    struct session *s = live_session(h);
    if (!s || !s->attached || s->lost) return str(env, "{}");
    char json[256];
    pthread_mutex_lock(&lock);
    snprintf(json, sizeof json,
             "{\"active_conns\":1,\"packets\":%lld,\"rx_bytes\":0,\"tx_bytes\":%lld,\"health_checks\":%lld}",
             s->packets, s->tx_bytes, health_checks);
    pthread_mutex_unlock(&lock);
    return str(env, json);
}

JNIEXPORT void JNICALL Java_com_belledor_android_Native_turnOff(JNIEnv *env, jclass c, jint h) {
    struct session *s = live_session(h);
    if (!s) return;
    s->stop = 1;
    if (s->attached) {
        pthread_join(s->reader, NULL);
        close(s->fd);
    }
    s->live = 0;
    core_log("turnOff: handle=%d", h);
}

static void health_check(const char *what, int arg) {
    pthread_mutex_lock(&lock);
    health_checks++;
    pthread_mutex_unlock(&lock);
    core_log("%s(%d)", what, arg);
}

JNIEXPORT void JNICALL Java_com_belledor_android_Native_pathChanged(JNIEnv *env, jclass c, jint h) {
    health_check("pathChanged", h);
}

JNIEXPORT void JNICALL Java_com_belledor_android_Native_pathUp(JNIEnv *env, jclass c, jint h) {
    health_check("pathUp", h);
}

JNIEXPORT void JNICALL Java_com_belledor_android_Native_wakeHealthCheck(JNIEnv *env, jclass c, jint h) {
    health_check("wakeHealthCheck", h);
}

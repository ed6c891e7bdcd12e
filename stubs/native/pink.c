/*
 * Stand-in for PINK's native library (libpink.so): the module's renderer, its menu and the licence
 * client inside it are not part of this source. This plain replacement draws nothing. Its menu is a
 * column of eight rows from the overlay view's top-left corner: number setting, text setting,
 * create profile, import, rename, share, pick a skybox face and anti-record on/off. A press and
 * release in one row acts: it queues a request for ConfigUi, a skybox slot, or flips the
 * anti-record wish. Submitted config changes the stand-in's settings and queues persist requests
 * for ConfigStore. It prints one line for each thing it is handed. It never authorizes: every
 * login is refused, as a licence service that grants nothing here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROWS 8
#define ROW_WIDTH 240
#define ROW_HEIGHT 40
#define QUEUE 16

typedef struct {
    char *data;
    size_t length, capacity;
} text;

typedef struct {
    char *items[QUEUE];
    int count;
} queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong generation;
static int tracking, pressed_row = -1;
static int anti_record, next_face;
static int skybox[QUEUE], skybox_count;
static queue requests, persists;
static double number_value = 50.0;
static char *text_value, *profile_name, *current_json;
static int profile_count;

static void add(text *out, const char *data, size_t length) {
    if (out->length + length + 1 > out->capacity) {
        out->capacity = (out->length + length + 1) * 2;
        out->data = realloc(out->data, out->capacity);
    }
    memcpy(out->data + out->length, data, length);
    out->length += length;
    out->data[out->length] = 0;
}

static void add_str(text *out, const char *data) {
    add(out, data, strlen(data));
}

/* Appends data as a quoted JSON string. */
static void add_json(text *out, const char *data) {
    add_str(out, "\"");
    for (const unsigned char *p = (const unsigned char *) data; *p; p++) {
        char escaped[8];
        if (*p == '"' || *p == '\\') {
            escaped[0] = '\\';
            escaped[1] = (char) *p;
            add(out, escaped, 2);
        } else if (*p < 0x20) {
            snprintf(escaped, sizeof escaped, "\\u%04x", *p);
            add_str(out, escaped);
        } else {
            add(out, (const char *) p, 1);
        }
    }
    add_str(out, "\"");
}

static void put_utf8(text *out, unsigned code) {
    char bytes[4];
    size_t length;
    if (code < 0x80) {
        bytes[0] = (char) code;
        length = 1;
    } else if (code < 0x800) {
        bytes[0] = (char) (0xC0 | code >> 6);
        bytes[1] = (char) (0x80 | (code & 0x3F));
        length = 2;
    } else if (code < 0x10000) {
        bytes[0] = (char) (0xE0 | code >> 12);
        bytes[1] = (char) (0x80 | (code >> 6 & 0x3F));
        bytes[2] = (char) (0x80 | (code & 0x3F));
        length = 3;
    } else {
        bytes[0] = (char) (0xF0 | code >> 18);
        bytes[1] = (char) (0x80 | (code >> 12 & 0x3F));
        bytes[2] = (char) (0x80 | (code >> 6 & 0x3F));
        bytes[3] = (char) (0x80 | (code & 0x3F));
        length = 4;
    }
    add(out, bytes, length);
}

/* Reads the JSON string that starts at p; returns the position after it, or NULL when malformed. */
static const char *read_json(const char *p, text *out) {
    if (*p++ != '"') return NULL;
    add(out, "", 0);
    while (*p && *p != '"') {
        if (*p != '\\') {
            add(out, p++, 1);
            continue;
        }
        p++;
        const char *simple = strchr("\"\\/bfnrt", *p);
        if (*p && simple) {
            add(out, &"\"\\/\b\f\n\r\t"[simple - "\"\\/bfnrt"], 1);
            p++;
        } else if (*p == 'u') {
            unsigned code;
            if (sscanf(p + 1, "%4x", &code) != 1) return NULL;
            p += 5;
            unsigned low;
            if (code >= 0xD800 && code < 0xDC00 && p[0] == '\\' && p[1] == 'u'
                    && sscanf(p + 2, "%4x", &low) == 1 && low >= 0xDC00 && low < 0xE000) {
                code = 0x10000 + ((code - 0xD800) << 10) + (low - 0xDC00);
                p += 6;
            }
            put_utf8(out, code);
        } else {
            return NULL;
        }
    }
    return *p == '"' ? p + 1 : NULL;
}

static int is_object(const char *data) {
    const char *end = data + strlen(data);
    while (*data == ' ' || *data == '\n' || *data == '\r' || *data == '\t') data++;
    while (end > data && (end[-1] == ' ' || end[-1] == '\n' || end[-1] == '\r' || end[-1] == '\t')) end--;
    return end - data >= 2 && *data == '{' && end[-1] == '}';
}

static void replace(char **slot, const char *value) {
    free(*slot);
    *slot = strdup(value);
}

static void push(queue *target, char *item) {
    if (target->count < QUEUE) target->items[target->count++] = item;
    else free(item);
}

static char *take(queue *target) {
    if (target->count == 0) return NULL;
    char *item = target->items[0];
    memmove(target->items, target->items + 1, sizeof(char *) * (size_t) --target->count);
    return item;
}

static char *settings_json(const char *name) {
    text out = {0};
    char number[64];
    add_str(&out, "{\"format\":\"pink-config\",\"name\":");
    add_json(&out, name);
    snprintf(number, sizeof number, ",\"number\":%.6f,\"text\":", number_value);
    add_str(&out, number);
    add_json(&out, text_value);
    add_str(&out, "}");
    return out.data;
}

static void defaults(void) {
    if (!text_value) text_value = strdup("PINK");
    if (!profile_name) profile_name = strdup("默认配置");
    if (!current_json) current_json = settings_json(profile_name);
}

/* Queues {"file":file,"payload":payload}; a NULL payload asks ConfigStore to remove the file. */
static void persist(const char *file, const char *payload) {
    text out = {0};
    add_str(&out, "{\"file\":");
    add_json(&out, file);
    add_str(&out, ",\"payload\":");
    if (payload) add_json(&out, payload);
    else add_str(&out, "null");
    add_str(&out, "}");
    push(&persists, out.data);
}

static void save_current(void) {
    free(current_json);
    current_json = settings_json(profile_name);
    persist("current.json", current_json);
}

static void request(const char *action, const char *fields) {
    text out = {0};
    add_str(&out, "{\"action\":\"");
    add_str(&out, action);
    add_str(&out, "\"");
    add_str(&out, fields);
    add_str(&out, "}");
    push(&requests, out.data);
}

static void request_payload(const char *action, const char *payload) {
    text fields = {0};
    add_str(&fields, ",\"payload\":");
    add_json(&fields, payload);
    request(action, fields.data);
    free(fields.data);
}

static int row_at(float x, float y) {
    if (x < 0 || y < 0 || x >= ROW_WIDTH || y >= ROW_HEIGHT * ROWS) return -1;
    return (int) (y / ROW_HEIGHT);
}

static void act(int row) {
    char fields[512];
    text value = {0};
    defaults();
    printf("pink: menu row %d\n", row);
    switch (row) {
    case 0:
        snprintf(fields, sizeof fields, ",\"id\":1,\"label\":\"数值设置\",\"min\":0,\"max\":100,"
                "\"decimals\":1,\"value\":%.6f,\"accent\":0", number_value);
        request("number", fields);
        break;
    case 1:
        add_str(&value, ",\"id\":2,\"title\":\"文本设置\",\"hint\":\"显示的文字\",\"limit\":32,\"value\":");
        add_json(&value, text_value);
        request("text", value.data);
        break;
    case 2:
        request_payload("create", profile_name);
        break;
    case 3:
        request("import", "");
        break;
    case 4:
        request_payload("rename", profile_name);
        break;
    case 5:
        request_payload("share", current_json);
        break;
    case 6:
        if (skybox_count < QUEUE) skybox[skybox_count++] = next_face;
        next_face = (next_face + 1) % 6;
        break;
    default:
        anti_record = !anti_record;
    }
    free(value.data);
}

/* Applies one submission; the caller holds the lock and has checked that the persist queue has room. */
static void apply(const char *action, char *payload) {
    char *second = strchr(payload, '\n');
    if (strcmp(action, "number") == 0) {
        long id;
        double value;
        if (sscanf(payload, "%ld %lf", &id, &value) == 2 && id == 1) {
            number_value = value;
            save_current();
        }
    } else if (strcmp(action, "text") == 0) {
        if (second && strtol(payload, NULL, 10) == 2) {
            replace(&text_value, second + 1);
            save_current();
        }
    } else if (strcmp(action, "create") == 0) {
        char file[64];
        char *profile = settings_json(payload);
        snprintf(file, sizeof file, "profile-%d.json", ++profile_count);
        persist(file, profile);
        free(profile);
    } else if (strcmp(action, "import") == 0) {
        if (is_object(payload)) {
            replace(&current_json, payload);
            persist("current.json", current_json);
        } else {
            printf("pink: import refused, not a JSON object\n");
        }
    } else if (strcmp(action, "rename") == 0) {
        if (second) *second = 0;
        if (second && strcmp(payload, profile_name) == 0) {
            replace(&profile_name, second + 1);
            save_current();
        }
    }
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeSetConfigStorage(
        JNIEnv *env, jclass type, jobjectArray roots, jbyteArray snapshot) {
    pthread_mutex_lock(&lock);
    defaults();
    jsize count = roots ? (*env)->GetArrayLength(env, roots) : 0;
    for (jsize index = 0; index < count; index++) {
        jstring root = (*env)->GetObjectArrayElement(env, roots, index);
        const char *path = (*env)->GetStringUTFChars(env, root, NULL);
        printf("pink: config root %s\n", path);
        (*env)->ReleaseStringUTFChars(env, root, path);
    }
    if (snapshot) {
        /* The snapshot is ConfigStore's {"file":"payload",...}; a saved file that is no JSON
         * object is dropped from storage. */
        jsize length = (*env)->GetArrayLength(env, snapshot);
        char *data = calloc((size_t) length + 1, 1);
        (*env)->GetByteArrayRegion(env, snapshot, 0, length, (jbyte *) data);
        printf("pink: config snapshot of %d bytes\n", (int) length);
        const char *p = data;
        while (*p == '{' || *p == ',') {
            text key = {0}, value = {0};
            p = read_json(p + 1, &key);
            p = p && *p == ':' ? read_json(p + 1, &value) : NULL;
            if (p && !is_object(value.data)) {
                if (persists.count < QUEUE) persist(key.data, NULL);
            } else if (p && strcmp(key.data, "current.json") == 0) replace(&current_json, value.data);
            else if (p && strncmp(key.data, "profile-", 8) == 0 && atoi(key.data + 8) > profile_count)
                profile_count = atoi(key.data + 8);
            free(key.data);
            free(value.data);
            if (!p) break;
        }
        free(data);
    }
    fflush(stdout);
    pthread_mutex_unlock(&lock);
}

/* Takes the oldest item of source as a byte array, or null when it is empty. */
static jbyteArray take_bytes(JNIEnv *env, queue *source) {
    pthread_mutex_lock(&lock);
    char *item = take(source);
    pthread_mutex_unlock(&lock);
    if (!item) return NULL;
    jsize length = (jsize) strlen(item);
    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) item);
    free(item);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalravio_pink_NativeBridge_nativeTakeConfigPersist(
        JNIEnv *env, jclass type) {
    return take_bytes(env, &persists);
}

JNIEXPORT jbyteArray JNICALL Java_com_zalravio_pink_NativeBridge_nativeTakeConfigRequest(
        JNIEnv *env, jclass type) {
    return take_bytes(env, &requests);
}

JNIEXPORT jboolean JNICALL Java_com_zalravio_pink_NativeBridge_nativeAntiRecord(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jboolean wanted = anti_record ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return wanted;
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeAntiRecordApplied(
        JNIEnv *env, jclass type, jboolean wanted, jboolean applied) {
    printf("pink: anti-record %s, %s\n", wanted ? "on" : "off", applied ? "applied" : "not applied");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeAllowHiddenApi(JNIEnv *env, jclass type) {
}

JNIEXPORT jboolean JNICALL Java_com_zalravio_pink_NativeBridge_nativeLoginAuthorized(JNIEnv *env, jclass type) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_zalravio_pink_NativeBridge_nativeLogin(
        JNIEnv *env, jclass type, jstring card_key, jstring signature_hash) {
    const char *hash = (*env)->GetStringUTFChars(env, signature_hash, NULL);
    printf("pink: login with a key of %d chars, module signature %.12s..., refused\n",
            (int) (*env)->GetStringLength(env, card_key), hash);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, signature_hash, hash);
    return (*env)->NewStringUTF(env, "服务端拒绝授权，请查看可信业务提示");
}

JNIEXPORT jint JNICALL Java_com_zalravio_pink_NativeBridge_nativeTakeSkyboxPick(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int slot = -1;
    if (skybox_count > 0) {
        slot = skybox[0];
        memmove(skybox, skybox + 1, sizeof(int) * (size_t) --skybox_count);
    }
    pthread_mutex_unlock(&lock);
    return slot;
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeOnSurfaceChanged(
        JNIEnv *env, jclass type, jlong surface_generation, jobject surface, jint width, jint height) {
    pthread_mutex_lock(&lock);
    generation = surface_generation;
    printf("pink: surface %lld is %dx%d\n", (long long) surface_generation, (int) width, (int) height);
    fflush(stdout);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeOnSurfaceDestroyed(
        JNIEnv *env, jclass type, jlong surface_generation) {
    pthread_mutex_lock(&lock);
    if (surface_generation == generation) {
        generation = 0;
        tracking = 0;
    }
    printf("pink: surface %lld destroyed\n", (long long) surface_generation);
    fflush(stdout);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_zalravio_pink_NativeBridge_nativeHitTest(
        JNIEnv *env, jclass type, jlong surface_generation, jfloat x, jfloat y) {
    pthread_mutex_lock(&lock);
    jboolean hit = surface_generation != 0 && surface_generation == generation && row_at(x, y) >= 0;
    pthread_mutex_unlock(&lock);
    return hit;
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeOnPointer(
        JNIEnv *env, jclass type, jlong surface_generation, jfloat x, jfloat y, jboolean down) {
    pthread_mutex_lock(&lock);
    if (surface_generation != 0 && surface_generation == generation) {
        if (down && !tracking) {
            tracking = 1;
            pressed_row = row_at(x, y);
        } else if (!down) {
            if (tracking && pressed_row >= 0 && row_at(x, y) == pressed_row) act(pressed_row);
            tracking = 0;
            pressed_row = -1;
        }
    }
    fflush(stdout);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_zalravio_pink_NativeBridge_nativeSubmitConfig(
        JNIEnv *env, jclass type, jstring action, jbyteArray payload) {
    const char *name = (*env)->GetStringUTFChars(env, action, NULL);
    jsize length = (*env)->GetArrayLength(env, payload);
    char *data = calloc((size_t) length + 1, 1);
    (*env)->GetByteArrayRegion(env, payload, 0, length, (jbyte *) data);
    pthread_mutex_lock(&lock);
    defaults();
    jboolean accepted = persists.count < QUEUE;
    if (accepted) {
        int shown = length > 120 ? 120 : (int) length;
        while (shown < length && (data[shown] & 0xC0) == 0x80) shown--;
        printf("pink: submit %s: %.*s%s\n", name, shown, data, shown < length ? "..." : "");
        apply(name, data);
    }
    fflush(stdout);
    pthread_mutex_unlock(&lock);
    free(data);
    (*env)->ReleaseStringUTFChars(env, action, name);
    return accepted;
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeSkyboxPickError(
        JNIEnv *env, jclass type, jstring message) {
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    printf("pink: skybox pick failed: %s\n", text);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_com_zalravio_pink_NativeBridge_nativeSetSkyboxFace(
        JNIEnv *env, jclass type, jint face, jstring path) {
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    printf("pink: skybox face %d is %s\n", (int) face, text);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, path, text);
}

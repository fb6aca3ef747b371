/*
 * Stand-in for libjni_eskey, the USB key's JNI library, and for the USB key behind it.
 *
 * The key is the folder named by the environment variable ESKEY_DEVICE: a file `serial` and one
 * sub-folder per container holding `pin`, `sign.pem`, `enc.pem` (PKCS#8, RSA or SM2) and
 * `sign.cer`, `enc.cer` (DER). All cryptography is done by OpenSSL's libcrypto. The state of the
 * key (PIN retries, log-in) lives as long as the process. Serves the natives of both jars.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

#define NATIVE(name) Java_com_galnevel_jni_usbkeycontainer_UsbKeyContainer_##name
#define JNI(name) JNICALL NATIVE(name)
#define TYPE_CLASS(t) "com/galnevel/jni/usbkeycontainer/UsbKeyContainer$" t
#define PIN_RETRY_LIMIT 10

struct container {
    char *name;
    char *pin;
    int retries;
    int logged_in;
    EVP_PKEY *key[2];       /* [0] encryption pair, [1] sign pair */
    unsigned char *cert[2];
    long certlen[2];
};

static struct {
    int loaded;
    char *dir;
    char *serial;
    int count;
    struct container *c;
} dev;

static int lock_fd = -1;

static void fail(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

static unsigned char *read_all(const char *dir, const char *sub, const char *file, long *len) {
    char path[4096];
    snprintf(path, sizeof(path), "%s/%s%s%s", dir, sub, *sub ? "/" : "", file);
    FILE *fp = fopen(path, "rb");
    if (fp == NULL) {
        return NULL;
    }
    unsigned char *buf = NULL;
    long n = 0, cap = 0;
    size_t r;
    do {
        if (n == cap) {
            cap = cap ? cap * 2 : 4096;
            buf = realloc(buf, cap + 1);
        }
        r = fread(buf + n, 1, cap - n, fp);
        n += (long) r;
    } while (r > 0);
    fclose(fp);
    buf[n] = 0;
    *len = n;
    return buf;
}

/* First line of a text file. */
static char *read_line(const char *dir, const char *sub, const char *file) {
    long len;
    char *s = (char *) read_all(dir, sub, file, &len);
    if (s != NULL) {
        s[strcspn(s, "\r\n")] = 0;
    }
    return s;
}

static EVP_PKEY *read_key(const char *dir, const char *sub, const char *file) {
    long len;
    unsigned char *pem = read_all(dir, sub, file, &len);
    if (pem == NULL) {
        return NULL;
    }
    BIO *bio = BIO_new_mem_buf(pem, (int) len);
    EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL);
    BIO_free(bio);
    free(pem);
    return key;
}

static int is_container(const struct dirent *e) {
    struct stat st;
    char path[4096];
    snprintf(path, sizeof(path), "%s/%s", dev.dir, e->d_name);
    return e->d_name[0] != '.' && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* Reads the key once per process; returns 0 and throws when a file of it is missing or bad. */
static int load_device(JNIEnv *env) {
    struct dirent **list;
    if (dev.loaded) {
        return 1;
    }
    int n = scandir(dev.dir, &list, is_container, alphasort);
    if (n < 0 || (dev.serial = read_line(dev.dir, "", "serial")) == NULL) {
        fail(env, "cannot read key serial");
        return 0;
    }
    dev.c = calloc(n ? n : 1, sizeof(struct container));
    for (int i = 0; i < n; i++) {
        struct container *c = &dev.c[i];
        const char *files[] = {"enc.pem", "sign.pem", "enc.cer", "sign.cer"};
        c->name = strdup(list[i]->d_name);
        free(list[i]);
        c->retries = PIN_RETRY_LIMIT;
        c->pin = read_line(dev.dir, c->name, "pin");
        for (int k = 0; k < 2; k++) {
            c->key[k] = read_key(dev.dir, c->name, files[k]);
            c->cert[k] = read_all(dev.dir, c->name, files[k + 2], &c->certlen[k]);
        }
        if (c->pin == NULL || !c->key[0] || !c->key[1] || !c->cert[0] || !c->cert[1]) {
            fail(env, "cannot read key container");
            return 0;
        }
        dev.count = i + 1;
    }
    free(list);
    dev.loaded = 1;
    return 1;
}

static long now_millis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static struct container *self_container(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    struct container **handle = (struct container **) (intptr_t)
            (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "cppObjPtr", "J"));
    if (handle == NULL) {
        fail(env, "container is released");
        return NULL;
    }
    return *handle;
}

static int is_sm2(EVP_PKEY *key) {
    return EVP_PKEY_is_a(key, "SM2");
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *buf, size_t len) {
    jbyteArray res = (*env)->NewByteArray(env, (jsize) len);
    if (res != NULL) {
        (*env)->SetByteArrayRegion(env, res, 0, (jsize) len, (const jbyte *) buf);
    }
    return res;
}

/* Copies a Java byte array into a fresh buffer; NULL (and an exception) for a null array. */
static unsigned char *from_java(JNIEnv *env, jbyteArray arr, size_t *len) {
    if (arr == NULL) {
        fail(env, "null data");
        return NULL;
    }
    *len = (size_t) (*env)->GetArrayLength(env, arr);
    unsigned char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, (jsize) *len, (jbyte *) buf);
    return buf;
}

static jobject type_constant(JNIEnv *env, const char *cls_name, const char *sig, const char *name) {
    jclass cls = (*env)->FindClass(env, cls_name);
    return cls ? (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, sig)) : NULL;
}

JNIEXPORT void JNI(nativeLockDev)(JNIEnv *env, jobject self, jint millis) {
    long deadline = now_millis() + millis;
    int fd = dev.dir ? open(dev.dir, O_RDONLY) : -1;
    if (fd < 0) {
        fail(env, "no key plugged in");
        return;
    }
    while (flock(fd, LOCK_EX | LOCK_NB) != 0) {
        if (errno != EWOULDBLOCK || now_millis() >= deadline) {
            close(fd);
            fail(env, "lock key timeout");
            return;
        }
        usleep(10000);
    }
    lock_fd = fd;
}

JNIEXPORT void JNI(nativeUnlockDev)(JNIEnv *env, jobject self) {
    if (lock_fd >= 0) {
        flock(lock_fd, LOCK_UN);
        close(lock_fd);
        lock_fd = -1;
    }
}

JNIEXPORT void JNI(ReleaseCppObjPtr)(JNIEnv *env, jclass cls, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jobjectArray JNI(nativeEnumContainer)(JNIEnv *env, jclass cls, jboolean flag, jint millis) {
    struct stat st;
    if (dev.dir == NULL) {
        const char *dir = getenv("ESKEY_DEVICE");
        if (dir == NULL || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
            return (*env)->NewObjectArray(env, 0, cls, NULL);
        }
        dev.dir = strdup(dir);
    }
    if (flag) {
        NATIVE(nativeLockDev)(env, NULL, millis);
        if ((*env)->ExceptionCheck(env)) {
            return NULL;
        }
    }
    jobjectArray res = NULL;
    if (load_device(env)) {
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
        jfieldID ptr = (*env)->GetFieldID(env, cls, "cppObjPtr", "J");
        res = (*env)->NewObjectArray(env, dev.count, cls, NULL);
        for (int i = 0; res != NULL && i < dev.count; i++) {
            struct container **handle = malloc(sizeof(*handle));
            *handle = &dev.c[i];
            jobject obj = (*env)->NewObject(env, cls, init);
            (*env)->SetLongField(env, obj, ptr, (jlong) (intptr_t) handle);
            (*env)->SetObjectArrayElement(env, res, i, obj);
            (*env)->DeleteLocalRef(env, obj);
        }
    }
    if (flag) {
        NATIVE(nativeUnlockDev)(env, NULL);
    }
    return res;
}

JNIEXPORT jboolean JNI(nativeVerifyPin)(JNIEnv *env, jobject self, jstring pin) {
    struct container *c = self_container(env, self);
    if (c == NULL) {
        return JNI_FALSE;
    }
    if (pin == NULL) {
        fail(env, "null pin");
        return JNI_FALSE;
    }
    const char *s = (*env)->GetStringUTFChars(env, pin, NULL);
    int ok = strcmp(s, c->pin) == 0;
    (*env)->ReleaseStringUTFChars(env, pin, s);
    if (c->retries == 0) {
        return JNI_FALSE;
    }
    if (!ok) {
        c->retries--;
        return JNI_FALSE;
    }
    c->retries = PIN_RETRY_LIMIT;
    c->logged_in = 1;
    return JNI_TRUE;
}

JNIEXPORT jint JNI(nativeRemmainRetryTimes)(JNIEnv *env, jobject self) {
    struct container *c = self_container(env, self);
    return c ? c->retries : 0;
}

JNIEXPORT jstring JNI(nativeContainerNmae)(JNIEnv *env, jobject self) {
    struct container *c = self_container(env, self);
    return c ? (*env)->NewStringUTF(env, c->name) : NULL;
}

JNIEXPORT jstring JNI(nativeSerialNumber)(JNIEnv *env, jobject self) {
    struct container *c = self_container(env, self);
    return c ? (*env)->NewStringUTF(env, dev.serial) : NULL;
}

JNIEXPORT jobject JNI(nativeContainerType)(JNIEnv *env, jobject self) {
    struct container *c = self_container(env, self);
    if (c == NULL) {
        return NULL;
    }
    if (!is_sm2(c->key[1]) && !EVP_PKEY_is_a(c->key[1], "RSA")) {
        fail(env, "unsupported key type");
        return NULL;
    }
    return type_constant(env, TYPE_CLASS("CONTAINER_TYPE"), "L" TYPE_CLASS("CONTAINER_TYPE") ";",
                         is_sm2(c->key[1]) ? "CONTAINER_SM2" : "CONTAINER_RSA");
}

JNIEXPORT jint JNI(nativeBitLen)(JNIEnv *env, jobject self, jboolean bsign) {
    struct container *c = self_container(env, self);
    return c ? EVP_PKEY_get_bits(c->key[bsign ? 1 : 0]) : 0;
}

JNIEXPORT jbyteArray JNI(nativeExportCert)(JNIEnv *env, jobject self, jboolean bsign) {
    struct container *c = self_container(env, self);
    int k = bsign ? 1 : 0;
    return c ? to_java(env, c->cert[k], (size_t) c->certlen[k]) : NULL;
}

JNIEXPORT jbyteArray JNI(nativeDigestHash)(JNIEnv *env, jobject self, jbyteArray data, jobject type) {
    const EVP_MD *mds[] = {EVP_sha1(), EVP_sha256(), EVP_sm3()};
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdlen = 0;
    size_t len;
    if (self_container(env, self) == NULL) {
        return NULL;
    }
    if (type == NULL) {
        fail(env, "null hash type");
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, type);
    jint ord = (*env)->CallIntMethod(env, type, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
    unsigned char *buf = from_java(env, data, &len);
    if (buf == NULL) {
        return NULL;
    }
    int ok = ord >= 0 && ord < 3 && EVP_Digest(buf, len, md, &mdlen, mds[ord], NULL);
    free(buf);
    if (!ok) {
        fail(env, "digest failed");
        return NULL;
    }
    return to_java(env, md, mdlen);
}

/* e = SM3(Z || data), Z = SM3(ENTL || id || a || b || xG || yG || xA || yA) (GB/T 32918). */
JNIEXPORT jbyteArray JNI(nativeDigestSM2ZA)(JNIEnv *env, jobject self, jbyteArray data, jbyteArray id) {
    struct container *c = self_container(env, self);
    unsigned char *msg = NULL, *uid = NULL, pub[65], z[32 * 6], e[32];
    size_t msglen, idlen, publen = 0;
    unsigned int mdlen;
    jbyteArray res = NULL;
    if (c == NULL) {
        return NULL;
    }
    if (!is_sm2(c->key[1])) {
        fail(env, "not an SM2 container");
        return NULL;
    }
    if ((msg = from_java(env, data, &msglen)) == NULL || (uid = from_java(env, id, &idlen)) == NULL) {
        free(msg);
        return NULL;
    }
    EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
    BIGNUM *a = BN_new(), *b = BN_new(), *x = BN_new(), *y = BN_new();
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    unsigned char entl[2] = {(unsigned char) (idlen * 8 >> 8), (unsigned char) (idlen * 8)};
    int ok = idlen < 8192 && group && EC_GROUP_get_curve(group, NULL, a, b, NULL)
             && EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), x, y, NULL)
             && BN_bn2binpad(a, z, 32) == 32 && BN_bn2binpad(b, z + 32, 32) == 32
             && BN_bn2binpad(x, z + 64, 32) == 32 && BN_bn2binpad(y, z + 96, 32) == 32
             && EVP_PKEY_get_octet_string_param(c->key[1], OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof(pub), &publen)
             && publen == 65 && pub[0] == 0x04;
    if (ok) {
        memcpy(z + 128, pub + 1, 64);
        ok = EVP_DigestInit_ex(md, EVP_sm3(), NULL) && EVP_DigestUpdate(md, entl, 2)
             && EVP_DigestUpdate(md, uid, idlen) && EVP_DigestUpdate(md, z, sizeof(z))
             && EVP_DigestFinal_ex(md, e, &mdlen)
             && EVP_DigestInit_ex(md, EVP_sm3(), NULL) && EVP_DigestUpdate(md, e, 32)
             && EVP_DigestUpdate(md, msg, msglen) && EVP_DigestFinal_ex(md, e, &mdlen);
    }
    if (ok) {
        res = to_java(env, e, 32);
    } else {
        fail(env, "SM2 ZA digest failed");
    }
    EVP_MD_CTX_free(md);
    BN_free(a);
    BN_free(b);
    BN_free(x);
    BN_free(y);
    EC_GROUP_free(group);
    free(msg);
    free(uid);
    return res;
}

enum op { OP_SIGN, OP_VERIFY, OP_ENCRYPT, OP_DECRYPT };

/* One public or private key operation; returns the output, or NULL with an exception. */
static jbyteArray key_op(JNIEnv *env, jobject self, enum op op, int k, jbyteArray in, jbyteArray sig,
                         jboolean *verified) {
    struct container *c = self_container(env, self);
    unsigned char *data = NULL, *sigbuf = NULL, *out = NULL;
    size_t len, siglen, outlen = 0;
    jbyteArray res = NULL;
    if (c == NULL) {
        return NULL;
    }
    if ((op == OP_SIGN || op == OP_DECRYPT) && !c->logged_in) {
        fail(env, "PIN not verified");
        return NULL;
    }
    if ((data = from_java(env, in, &len)) == NULL || (op == OP_VERIFY && (sigbuf = from_java(env, sig, &siglen)) == NULL)) {
        free(data);
        return NULL;
    }
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_pkey(NULL, c->key[k], NULL);
    int ok = ctx != NULL;
    switch (op) {
        case OP_SIGN:
            ok = ok && EVP_PKEY_sign_init(ctx) > 0;
            break;
        case OP_VERIFY:
            ok = ok && EVP_PKEY_verify_init(ctx) > 0;
            break;
        case OP_ENCRYPT:
            ok = ok && EVP_PKEY_encrypt_init(ctx) > 0;
            break;
        case OP_DECRYPT:
            ok = ok && EVP_PKEY_decrypt_init(ctx) > 0;
            break;
    }
    if (ok && !is_sm2(c->key[k])) {
        ok = EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0;
    }
    if (ok && op == OP_VERIFY) {
        *verified = EVP_PKEY_verify(ctx, sigbuf, siglen, data, len) == 1;
        ERR_clear_error();
    } else if (ok) {
        int (*fn)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t) =
                op == OP_SIGN ? EVP_PKEY_sign : op == OP_ENCRYPT ? EVP_PKEY_encrypt : EVP_PKEY_decrypt;
        ok = fn(ctx, NULL, &outlen, data, len) > 0 && (out = malloc(outlen)) != NULL
             && fn(ctx, out, &outlen, data, len) > 0;
        if (ok) {
            res = to_java(env, out, outlen);
        }
    }
    if (!ok) {
        fail(env, op == OP_SIGN ? "sign failed" : op == OP_VERIFY ? "verify failed"
                  : op == OP_ENCRYPT ? "encrypt failed" : "decrypt failed");
    }
    EVP_PKEY_CTX_free(ctx);
    free(out);
    free(data);
    free(sigbuf);
    return res;
}

JNIEXPORT jbyteArray JNI(nativeSign)(JNIEnv *env, jobject self, jbyteArray dgst) {
    return key_op(env, self, OP_SIGN, 1, dgst, NULL, NULL);
}

JNIEXPORT jboolean JNI(nativeVerify)(JNIEnv *env, jobject self, jbyteArray dgst, jbyteArray sign) {
    jboolean verified = JNI_FALSE;
    key_op(env, self, OP_VERIFY, 1, dgst, sign, &verified);
    return verified;
}

JNIEXPORT jbyteArray JNI(nativeEncrypt)(JNIEnv *env, jobject self, jboolean bsign, jbyteArray plain) {
    return key_op(env, self, OP_ENCRYPT, bsign ? 1 : 0, plain, NULL, NULL);
}

JNIEXPORT jbyteArray JNI(nativeDecrypt)(JNIEnv *env, jobject self, jboolean bsign, jbyteArray cipher) {
    return key_op(env, self, OP_DECRYPT, bsign ? 1 : 0, cipher, NULL, NULL);
}

/* The natives of 0.0.4: the same calls under their older names, with no device lock. */
JNIEXPORT jobjectArray JNI(enumContainer)(JNIEnv *env, jclass cls) {
    return NATIVE(nativeEnumContainer)(env, cls, JNI_FALSE, 0);
}

JNIEXPORT jboolean JNI(verifyPin)(JNIEnv *env, jobject self, jstring pin) {
    return NATIVE(nativeVerifyPin)(env, self, pin);
}

JNIEXPORT jint JNI(remmainRetryTimes)(JNIEnv *env, jobject self) {
    return NATIVE(nativeRemmainRetryTimes)(env, self);
}

JNIEXPORT jstring JNI(containerNmae)(JNIEnv *env, jobject self) {
    return NATIVE(nativeContainerNmae)(env, self);
}

JNIEXPORT jstring JNI(serialNumber)(JNIEnv *env, jobject self) {
    return NATIVE(nativeSerialNumber)(env, self);
}

JNIEXPORT jobject JNI(containerType)(JNIEnv *env, jobject self) {
    return NATIVE(nativeContainerType)(env, self);
}

JNIEXPORT jint JNI(bitLen)(JNIEnv *env, jobject self, jboolean bsign) {
    return NATIVE(nativeBitLen)(env, self, bsign);
}

JNIEXPORT jbyteArray JNI(exportCert)(JNIEnv *env, jobject self, jboolean bsign) {
    return NATIVE(nativeExportCert)(env, self, bsign);
}

JNIEXPORT jbyteArray JNI(digestHash)(JNIEnv *env, jobject self, jbyteArray data, jobject type) {
    return NATIVE(nativeDigestHash)(env, self, data, type);
}

JNIEXPORT jbyteArray JNI(digestSM2ZA)(JNIEnv *env, jobject self, jbyteArray data, jbyteArray id) {
    return NATIVE(nativeDigestSM2ZA)(env, self, data, id);
}

JNIEXPORT jbyteArray JNI(sign)(JNIEnv *env, jobject self, jbyteArray dgst) {
    return NATIVE(nativeSign)(env, self, dgst);
}

JNIEXPORT jboolean JNI(verify)(JNIEnv *env, jobject self, jbyteArray dgst, jbyteArray sign) {
    return NATIVE(nativeVerify)(env, self, dgst, sign);
}

JNIEXPORT jbyteArray JNI(encrypt)(JNIEnv *env, jobject self, jboolean bsign, jbyteArray plain) {
    return NATIVE(nativeEncrypt)(env, self, bsign, plain);
}

JNIEXPORT jbyteArray JNI(decrypt)(JNIEnv *env, jobject self, jboolean bsign, jbyteArray cipher) {
    return NATIVE(nativeDecrypt)(env, self, bsign, cipher);
}

/*
 * Stand-in for the Windows native library of com.sybase.security.os.NTProxyAuth
 * (csi-nativeos-winx64 / csi-nativeos-nt386), which fronts the Windows logon service.
 * Built for Linux as libcsi-nativeos-winx64.so (the 64-bit name): it accepts
 * only this machine as the domain (null, empty, "." or the host name), checks the password
 * of the local account as the Unix library does (001_security/src/main/native/csi_account.c)
 * and puts the account's groups into the local group set. The authentication server
 * argument is ignored and no global groups are reported.
 */
#include <jni.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#include "com_sybase_security_os_NTProxyAuth.h"
#include "csi_account.h"

/* Must equal NTProxyAuth.VERSION. */
#define CSI_NATIVE_VERSION 101

JNIEXPORT jint JNICALL Java_com_sybase_security_os_NTProxyAuth_getVersion(JNIEnv *env, jobject self)
{
    return CSI_NATIVE_VERSION;
}

static void csi_throw(JNIEnv *env, const char *className, const char *message)
{
    jclass clazz = (*env)->FindClass(env, className);
    if (clazz != NULL) {
        (*env)->ThrowNew(env, clazz, message);
    }
}

/* True when domain names this machine. */
static int csi_local_domain(const char *domain)
{
    char host[256];

    if (domain == NULL || domain[0] == '\0' || strcmp(domain, ".") == 0) {
        return 1;
    }
    if (gethostname(host, sizeof(host)) != 0) {
        return 0;
    }
    host[sizeof(host) - 1] = '\0';
    return strcasecmp(domain, host) == 0;
}

/* Returns a new String made of the password characters, or NULL. */
static jstring csi_password_string(JNIEnv *env, jcharArray password)
{
    jsize length = (*env)->GetArrayLength(env, password);
    jchar *chars = (*env)->GetCharArrayElements(env, password, NULL);
    jstring result;

    if (chars == NULL) {
        return NULL;
    }
    result = (*env)->NewString(env, chars, length);
    (*env)->ReleaseCharArrayElements(env, password, chars, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL Java_com_sybase_security_os_NTProxyAuth_nativeLogon(JNIEnv *env, jobject self,
        jstring username, jcharArray password, jstring domain, jstring authenticationServer,
        jobject localGroupNames, jobject globalGroupNames)
{
    const char *user;
    const char *pass;
    jstring passwordString;
    char **names = NULL;
    int count;
    int accepted;
    int i;
    jmethodID add;

    if (domain != NULL) {
        const char *domainName = (*env)->GetStringUTFChars(env, domain, NULL);
        int local;
        if (domainName == NULL) {
            return;
        }
        local = csi_local_domain(domainName);
        (*env)->ReleaseStringUTFChars(env, domain, domainName);
        if (!local) {
            csi_throw(env, "javax/security/auth/login/LoginException", "Unknown domain");
            return;
        }
    }
    if (username == NULL || password == NULL) {
        csi_throw(env, "javax/security/auth/login/FailedLoginException", "Logon failed");
        return;
    }
    passwordString = csi_password_string(env, password);
    if (passwordString == NULL) {
        return;
    }
    user = (*env)->GetStringUTFChars(env, username, NULL);
    if (user == NULL) {
        return;
    }
    pass = (*env)->GetStringUTFChars(env, passwordString, NULL);
    if (pass == NULL) {
        (*env)->ReleaseStringUTFChars(env, username, user);
        return;
    }
    accepted = csi_account_check(user, pass) == 0;
    (*env)->ReleaseStringUTFChars(env, passwordString, pass);
    (*env)->DeleteLocalRef(env, passwordString);
    count = accepted ? csi_account_groups(user, &names) : -1;
    (*env)->ReleaseStringUTFChars(env, username, user);
    if (count < 0) {
        csi_throw(env, "javax/security/auth/login/FailedLoginException", "Logon failed");
        return;
    }

    add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, localGroupNames), "add", "(Ljava/lang/Object;)Z");
    for (i = 0; add != NULL && i < count; i++) {
        jstring name = (*env)->NewStringUTF(env, names[i]);
        if (name == NULL) {
            break;
        }
        (*env)->CallBooleanMethod(env, localGroupNames, add, name);
        (*env)->DeleteLocalRef(env, name);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
    }
    csi_account_free_groups(names, count);
}

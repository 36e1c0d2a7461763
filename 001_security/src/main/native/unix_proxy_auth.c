/*
 * Native part of com.sybase.security.os.UnixProxyAuth: checks a local account's password
 * and returns the names of its groups. Built into libcsi-nativeos-<os.name><os.arch>.so.
 */
#include <jni.h>
#include <stdlib.h>

#include "com_sybase_security_os_UnixProxyAuth.h"
#include "csi_account.h"

/* Must equal UnixProxyAuth.VERSION. */
#define CSI_NATIVE_VERSION 101

JNIEXPORT jint JNICALL Java_com_sybase_security_os_UnixProxyAuth_getVersion(JNIEnv *env, jobject self)
{
    return CSI_NATIVE_VERSION;
}

/* Returns the groups of the account when the password is accepted, else an empty array. */
JNIEXPORT jobjectArray JNICALL Java_com_sybase_security_os_UnixProxyAuth_getUnixGroups(JNIEnv *env,
        jobject self, jstring username, jstring password)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    const char *user = NULL;
    const char *pass = NULL;
    char **names = NULL;
    int count = 0;
    int i;
    jobjectArray result;

    if (stringClass == NULL) {
        return NULL;
    }
    if (username != NULL && password != NULL) {
        user = (*env)->GetStringUTFChars(env, username, NULL);
        pass = (*env)->GetStringUTFChars(env, password, NULL);
    }
    if (user != NULL && pass != NULL && csi_account_check(user, pass) == 0) {
        count = csi_account_groups(user, &names);
        if (count < 0) {
            count = 0;
        }
    }
    if (pass != NULL) {
        (*env)->ReleaseStringUTFChars(env, password, pass);
    }
    if (user != NULL) {
        (*env)->ReleaseStringUTFChars(env, username, user);
    }
    if ((*env)->ExceptionCheck(env)) {
        csi_account_free_groups(names, count);
        return NULL;
    }

    result = (*env)->NewObjectArray(env, count, stringClass, NULL);
    for (i = 0; result != NULL && i < count; i++) {
        jstring name = (*env)->NewStringUTF(env, names[i]);
        if (name == NULL) {
            result = NULL;
            break;
        }
        (*env)->SetObjectArrayElement(env, result, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    csi_account_free_groups(names, count);
    return result;
}

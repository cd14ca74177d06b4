/*
 * Stand-in for the app's native library libshwehninsi2, which holds the real endpoint URLs and
 * is not part of this project. It returns the endpoints of the stub server (stubs/server.py):
 * each is the base URL from the environment variable SHWESTREAM_BASE_URL (default
 * http://127.0.0.1:8080/) followed by the endpoint's path. Only the App methods that the app
 * calls are here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jstring endpoint(JNIEnv *env, const char *path) {
    const char *base = getenv("SHWESTREAM_BASE_URL");
    char url[1024];
    snprintf(url, sizeof url, "%s%s", base && *base ? base : "http://127.0.0.1:8080/", path);
    return (*env)->NewStringUTF(env, url);
}

#define ENDPOINT(method, path) \
    JNIEXPORT jstring JNICALL Java_com_nhn_shwestream_App_##method(JNIEnv *env, jobject app) { \
        return endpoint(env, path); \
    }

ENDPOINT(strRegister, "register")
ENDPOINT(strLogin, "login")
ENDPOINT(strValidateLogin, "validateLogin")
ENDPOINT(strVerify, "verify")
ENDPOINT(strVerifyPhoneNo, "verifyPhoneNo")
ENDPOINT(strAddSubscribe, "addSubscribe")
ENDPOINT(strDeviceChange, "deviceChange")
ENDPOINT(strUnSubscribeLog, "unSubscribeLog")
ENDPOINT(strLand, "land/")

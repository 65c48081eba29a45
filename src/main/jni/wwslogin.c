/* libwwslogin: the signing behind com.lanrotor.sdk.so.WwsLoginMd5. */
#include "md5hex.h"

/* Checks the login page's answer: the digest of the JSON text it signed. */
JNIEXPORT jstring JNICALL Java_com_lanrotor_sdk_so_WwsLoginMd5_getLogin(JNIEnv *env, jclass clazz, jstring s) {
	return md5Hex(env, s);
}

/* Signs the login address: the digest of time, serial and version. */
JNIEXPORT jstring JNICALL Java_com_lanrotor_sdk_so_WwsLoginMd5_sendLogin(JNIEnv *env, jclass clazz, jstring s) {
	return md5Hex(env, s);
}

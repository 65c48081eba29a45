/* libchannel: the signing behind com.lanrotor.android.util.MD5Util. */
#include "md5hex.h"

JNIEXPORT jstring JNICALL Java_com_lanrotor_android_util_MD5Util_Md5(JNIEnv *env, jclass clazz, jstring str) {
	return md5Hex(env, str);
}

/* The digest of key followed by str. */
JNIEXPORT jstring JNICALL Java_com_lanrotor_android_util_MD5Util_MD5Sdk(JNIEnv *env, jclass clazz, jstring key,
		jstring str) {
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	return md5Hex(env, (*env)->CallObjectMethod(env, key, concat, str));
}

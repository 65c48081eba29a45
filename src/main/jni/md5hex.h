/*
 * The digest that both native libraries sign with: the lower-case hex MD5 of a string's UTF-8
 * bytes, taken through java.security.MessageDigest.
 */
#include <jni.h>

static jstring md5Hex(JNIEnv *env, jstring str) {
	static const char digits[] = "0123456789abcdef";
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
	jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jobject md5 = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "MD5"));
	jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
	jbyteArray hash = (*env)->CallObjectMethod(env, md5, digest, bytes);
	jbyte sum[16];
	char hex[33];
	int i;
	(*env)->GetByteArrayRegion(env, hash, 0, 16, sum);
	for (i = 0; i < 16; i++) {
		hex[2 * i] = digits[(sum[i] >> 4) & 0xf];
		hex[2 * i + 1] = digits[sum[i] & 0xf];
	}
	hex[32] = '\0';
	return (*env)->NewStringUTF(env, hex);
}

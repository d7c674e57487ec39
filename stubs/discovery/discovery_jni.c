/*
 * Plain stand-in for the native device discovery library libdiscovery_jni, written for this
 * project. It discovers nothing: getDeviceList returns the text of the file named by the
 * environment variable DISCOVERY_DEVICE_LIST_FILE (records as DeviceService parses them, e.g.
 * "#192.168.0.9&TV0101&2&1&0&3&ATV:0;HDMI1:5"), without trailing line ends, or "" when the
 * variable is unset or the file cannot be read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_com_dorbeNex_jni_1discovery_Init(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorbeNex_jni_1discovery_StartDiscovery(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorbeNex_jni_1discovery_StopDiscovery(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorbeNex_jni_1discovery_Uninit(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_dorbeNex_jni_1discovery_getDeviceList(JNIEnv *env, jclass cls)
{
	const char *name = getenv("DISCOVERY_DEVICE_LIST_FILE");
	FILE *f;
	char *text = NULL;
	size_t len = 0, cap = 0, n;
	jstring result;

	if (name == NULL || (f = fopen(name, "rb")) == NULL)
		return (*env)->NewStringUTF(env, "");
	do {
		if (len + 4096 + 1 > cap) {
			char *bigger = realloc(text, cap = len + 4096 + 1);
			if (bigger == NULL) {
				free(text);
				fclose(f);
				return (*env)->NewStringUTF(env, "");
			}
			text = bigger;
		}
		n = fread(text + len, 1, 4096, f);
		len += n;
	} while (n > 0);
	fclose(f);
	while (len > 0 && (text[len - 1] == '\r' || text[len - 1] == '\n'))
		len--;
	text[len] = '\0';
	result = (*env)->NewStringUTF(env, text);
	free(text);
	return result;
}

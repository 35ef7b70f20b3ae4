/*
 * Stand-in for libSgpUtility.so, the platform's native library, which is not in the first commit.
 * It gives com.solrodex.sgp.SgpUtility the four functions it calls: a salted (XOR) file store in the
 * app's files folder (the external files folder when ext is true) and the user-agent string.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_FILE_NAME ".sgpdata"

/* the folder of the store: Context.getFilesDir() or Context.getExternalFilesDir(null) */
static int build_path(JNIEnv *env, jobject context, jstring fileName, jboolean ext, char *out, size_t size)
{
	jclass cls = (*env)->GetObjectClass(env, context);
	jobject dir;
	if (ext) {
		jmethodID m = (*env)->GetMethodID(env, cls, "getExternalFilesDir", "(Ljava/lang/String;)Ljava/io/File;");
		dir = (*env)->CallObjectMethod(env, context, m, NULL);
	} else {
		jmethodID m = (*env)->GetMethodID(env, cls, "getFilesDir", "()Ljava/io/File;");
		dir = (*env)->CallObjectMethod(env, context, m);
	}
	if (dir == NULL || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	jclass fcls = (*env)->GetObjectClass(env, dir);
	jmethodID pm = (*env)->GetMethodID(env, fcls, "getAbsolutePath", "()Ljava/lang/String;");
	jstring jpath = (jstring) (*env)->CallObjectMethod(env, dir, pm);
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	const char *name = fileName ? (*env)->GetStringUTFChars(env, fileName, NULL) : DEFAULT_FILE_NAME;
	snprintf(out, size, "%s/%s", path, name);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (fileName) {
		(*env)->ReleaseStringUTFChars(env, fileName, name);
	}
	return 0;
}

/* XOR with the four bytes of the salt */
static void salt_bytes(char *buf, size_t len, jint salt)
{
	for (size_t i = 0; i < len; i++) {
		buf[i] ^= (char) ((salt >> (8 * (i % 4))) & 0xff);
	}
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass cls, jobject context,
		jstring fileName, jboolean ext, jint salt, jstring text)
{
	char path[4096];
	if (build_path(env, context, fileName, ext, path, sizeof(path)) != 0) {
		return -2;
	}
	const char *str = (*env)->GetStringUTFChars(env, text, NULL);
	size_t len = strlen(str);
	char *buf = malloc(len + 1);
	memcpy(buf, str, len);
	(*env)->ReleaseStringUTFChars(env, text, str);
	salt_bytes(buf, len, salt);
	FILE *fp = fopen(path, "wb");
	if (fp == NULL) {
		free(buf);
		return -3;
	}
	size_t written = fwrite(buf, 1, len, fp);
	fclose(fp);
	free(buf);
	return written == len ? 0 : -4;
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass cls, jobject context,
		jstring fileName, jboolean ext, jint salt)
{
	char path[4096];
	if (build_path(env, context, fileName, ext, path, sizeof(path)) != 0) {
		return NULL;
	}
	FILE *fp = fopen(path, "rb");
	if (fp == NULL) {
		return NULL;
	}
	fseek(fp, 0, SEEK_END);
	long len = ftell(fp);
	fseek(fp, 0, SEEK_SET);
	char *buf = malloc(len + 1);
	size_t n = fread(buf, 1, len, fp);
	fclose(fp);
	salt_bytes(buf, n, salt);
	buf[n] = '\0';
	jstring result = (*env)->NewStringUTF(env, buf);
	free(buf);
	return result;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass cls, jobject context,
		jstring fileName, jboolean ext, jint salt)
{
	char path[4096];
	if (build_path(env, context, fileName, ext, path, sizeof(path)) != 0) {
		return -2;
	}
	return remove(path) == 0 ? 0 : -1;
}

/* "<package>/<versionName> (Linux; Android <release>)" */
JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass cls, jobject context)
{
	jclass ccls = (*env)->GetObjectClass(env, context);
	jmethodID pn = (*env)->GetMethodID(env, ccls, "getPackageName", "()Ljava/lang/String;");
	jstring pkg = (jstring) (*env)->CallObjectMethod(env, context, pn);
	jmethodID pmm = (*env)->GetMethodID(env, ccls, "getPackageManager", "()Landroid/content/pm/PackageManager;");
	jobject pm = (*env)->CallObjectMethod(env, context, pmm);
	jmethodID gi = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm), "getPackageInfo",
			"(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
	jobject info = (*env)->CallObjectMethod(env, pm, gi, pkg, 0);
	const char *version = "0";
	jstring jversion = NULL;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	} else if (info != NULL) {
		jfieldID vf = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "versionName", "Ljava/lang/String;");
		jversion = (jstring) (*env)->GetObjectField(env, info, vf);
		if (jversion != NULL) {
			version = (*env)->GetStringUTFChars(env, jversion, NULL);
		}
	}
	jclass vcls = (*env)->FindClass(env, "android/os/Build$VERSION");
	jstring jrelease = (jstring) (*env)->GetStaticObjectField(env, vcls,
			(*env)->GetStaticFieldID(env, vcls, "RELEASE", "Ljava/lang/String;"));
	const char *release = (*env)->GetStringUTFChars(env, jrelease, NULL);
	const char *name = (*env)->GetStringUTFChars(env, pkg, NULL);
	char ua[1024];
	snprintf(ua, sizeof(ua), "%s/%s (Linux; Android %s)", name, version, release);
	(*env)->ReleaseStringUTFChars(env, pkg, name);
	(*env)->ReleaseStringUTFChars(env, jrelease, release);
	if (jversion != NULL) {
		(*env)->ReleaseStringUTFChars(env, jversion, version);
	}
	return (*env)->NewStringUTF(env, ua);
}

/*
 * Stand-in for the host's library CSSCWrapper, the native side of the application object
 * (NativeCAppImpl) that a native program hands to the sign-in and provisioning service.
 * The environment variable CSS_CONFIG_URL gives the config file URL; that file (a file: URL,
 * the directory file of the service's stand-in) holds the user identities, one a line as
 *   user|<name>|<password>|<identity>
 * and a reassignment rewrites the identity in place. Log lines go to stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *configUrl(void)
{
	const char *url = getenv("CSS_CONFIG_URL");
	return url ? url : "";
}

static void fail(JNIEnv *env, const char *what, const char *url)
{
	char msg[1024];
	snprintf(msg, sizeof msg, "Cannot %s the config file %s", what, url);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "com/brinera/css/CSSException"), msg);
}

static const char *next(const char *line)
{
	const char *p = strchr(line, '\n');
	return p ? p + 1 : line + strlen(line);
}

/* Reads the whole config file into a buffer (to be freed), or throws CSSException. */
static char *readConfig(JNIEnv *env, const char **path)
{
	const char *url = configUrl();
	FILE *f = NULL;
	char *buf = NULL;
	long n = 0;
	if (strncmp(url, "file:", 5) == 0) {
		*path = url + 5;
		if (strncmp(*path, "//", 2) == 0)
			*path += 2;
		f = fopen(*path, "rb");
	}
	if (f) {
		fseek(f, 0, SEEK_END);
		n = ftell(f);
		rewind(f);
		buf = n < 0 ? NULL : malloc((size_t) n + 1);
		if (buf)
			buf[fread(buf, 1, n, f)] = 0;
		fclose(f);
	}
	if (!buf)
		fail(env, "read", url);
	return buf;
}

/* Returns the identity field of a user line (length in *len), or NULL for any other line. */
static const char *identity(const char *line, size_t *len)
{
	const char *p = line;
	int bars = 0;
	if (strncmp(line, "user|", 5) != 0)
		return NULL;
	while (bars < 3 && *p && *p != '\n')
		if (*p++ == '|')
			bars++;
	if (bars < 3)
		return NULL;
	*len = strcspn(p, "\r\n");
	return p;
}

JNIEXPORT jstring JNICALL Java_NativeCAppImpl_nativeGetConfigFile(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, configUrl());
}

JNIEXPORT void JNICALL Java_NativeCAppImpl_nativeLog(JNIEnv *env, jobject self, jstring text)
{
	const char *s = (*env)->GetStringUTFChars(env, text, NULL);
	fprintf(stderr, "%s\n", s);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, text, s);
}

JNIEXPORT jobjectArray JNICALL Java_NativeCAppImpl_nativeGetUserIdentities(JNIEnv *env, jobject self)
{
	const char *path, *line, *id;
	size_t len;
	int count = 0, i = 0;
	jobjectArray result;
	char *buf = readConfig(env, &path);
	if (!buf)
		return NULL;
	for (line = buf; *line; line = next(line))
		if (identity(line, &len))
			count++;
	result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (line = buf; *line; line = next(line))
		if ((id = identity(line, &len)) != NULL) {
			char *s = strndup(id, len);
			jstring js = (*env)->NewStringUTF(env, s);
			(*env)->SetObjectArrayElement(env, result, i++, js);
			(*env)->DeleteLocalRef(env, js);
			free(s);
		}
	free(buf);
	return result;
}

JNIEXPORT void JNICALL Java_NativeCAppImpl_nativeReassignIdentity(JNIEnv *env, jobject self,
	jstring oldIdentity, jstring newIdentity)
{
	const char *path, *line, *id;
	size_t len;
	FILE *f;
	const char *o, *n;
	char *buf = readConfig(env, &path);
	if (!buf)
		return;
	if ((f = fopen(path, "wb")) == NULL) {
		free(buf);
		fail(env, "write", configUrl());
		return;
	}
	o = (*env)->GetStringUTFChars(env, oldIdentity, NULL);
	n = (*env)->GetStringUTFChars(env, newIdentity, NULL);
	for (line = buf; *line; line = next(line)) {
		id = identity(line, &len);
		if (id && len == strlen(o) && strncmp(id, o, len) == 0) {
			fprintf(f, "%.*s%s", (int) (id - line), line, n);
			fwrite(id + len, 1, next(line) - (id + len), f);
		} else
			fwrite(line, 1, next(line) - line, f);
	}
	fclose(f);
	free(buf);
	(*env)->ReleaseStringUTFChars(env, oldIdentity, o);
	(*env)->ReleaseStringUTFChars(env, newIdentity, n);
}

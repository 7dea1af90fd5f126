/*
 * Stand-in for libXEMAndroid.so, the native side of XEMobileJNI, which can't be had. Its format
 * is its own:
 *   smime_header  XEM<version>:<hex SHA-256 of the PIN>:<hint text>
 *   smime_body    base64 of AES-256-CBC with the PIN (xecurecrypto.c does the cryptography)
 * parseData answers <errorCode>0</errorCode><errorMsg></errorMsg><message>...</message>, the
 * decrypted HTML escaped inside message, or a non-zero errorCode with an errorMsg. Its image
 * path and charset arguments are taken and not used: the decrypted mail is UTF-8.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

void xc_sha256_hex(const unsigned char *data, size_t len, char out[65]);
char *xc_decrypt(const char *b64, size_t len, const unsigned char *pin, size_t pinlen);

static char lib_path[4096];

/* a NUL-terminated copy of a Java byte[] (free it) */
static char *copy(JNIEnv *env, jbyteArray a)
{
	jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
	char *s = malloc(n + 1);
	if (n > 0)
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
	s[n] = 0;
	return s;
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
	jsize n = (jsize)strlen(s);
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
	return a;
}

/* the header's version, its PIN hash and hint (pointing into h); -1 when it is not of the form */
static int header(const char *h, const char **hash, const char **hint)
{
	const char *p = h + 3;
	int version = 0;

	if (strncmp(h, "XEM", 3) != 0 || !isdigit((unsigned char)*p))
		return -1;
	for (; isdigit((unsigned char)*p) && version < 100000; p++)
		version = version * 10 + (*p - '0');
	if (*p++ != ':')
		return -1;
	for (int i = 0; i < 64; i++)
		if (!isxdigit((unsigned char)p[i]))
			return -1;
	if (p[64] != ':')
		return -1;
	*hash = p;
	*hint = p + 65;
	return version;
}

JNIEXPORT void JNICALL Java_com_nortevia_xemobile_XEMobileJNI_initializeObject(JNIEnv *env, jobject self, jstring path)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(lib_path, sizeof lib_path, "%s", s);
	(*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT jint JNICALL Java_com_nortevia_xemobile_XEMobileJNI_isExistXEMVersion(JNIEnv *env, jobject self, jbyteArray h)
{
	const char *hash, *hint;
	char *s = copy(env, h);
	int version = header(s, &hash, &hint);
	free(s);
	return version < 0 ? -1 : version == 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_nortevia_xemobile_XEMobileJNI_getPwdMessage(JNIEnv *env, jobject self, jbyteArray h)
{
	const char *hash, *hint = "";
	char *s = copy(env, h);
	header(s, &hash, &hint);
	jbyteArray a = bytes(env, hint);
	free(s);
	return a;
}

JNIEXPORT jint JNICALL Java_com_nortevia_xemobile_XEMobileJNI_checkPwd(JNIEnv *env, jobject self, jbyteArray h, jbyteArray pin)
{
	const char *hash, *hint;
	char *s = copy(env, h), *p = copy(env, pin), hex[65];
	int ok = 0;
	if (header(s, &hash, &hint) >= 0) {
		xc_sha256_hex((const unsigned char *)p, strlen(p), hex);
		ok = strncasecmp(hash, hex, 64) == 0;
	}
	free(s);
	free(p);
	return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_nortevia_xemobile_XEMobileJNI_parseData(JNIEnv *env, jobject self,
	jbyteArray h, jbyteArray body, jbyteArray pin, jbyteArray imgPath, jint charset)
{
	char *b = copy(env, body), *p = copy(env, pin);
	char *plain = xc_decrypt(b, strlen(b), (const unsigned char *)p, strlen(p));
	char *out, *o;
	jbyteArray a;

	free(b);
	free(p);
	if (plain == NULL)
		return bytes(env, "<errorCode>1</errorCode><errorMsg>The mail body could not be decrypted.</errorMsg><message></message>");
	o = out = malloc(strlen(plain) * 5 + 128);
	o += sprintf(o, "<errorCode>0</errorCode><errorMsg></errorMsg><message>");
	for (const char *c = plain; *c; c++)
		o += *c == '&' ? sprintf(o, "&amp;") : *c == '<' ? sprintf(o, "&lt;") : *c == '>' ? sprintf(o, "&gt;") : sprintf(o, "%c", *c);
	strcpy(o, "</message>");
	a = bytes(env, out);
	free(plain);
	free(out);
	return a;
}

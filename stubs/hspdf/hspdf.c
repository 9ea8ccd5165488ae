/*
 * Stand-in for the native PDF renderer library (libhspdf) behind com.lansano.hspdf.HsPdfCore,
 * which is not available here. It opens a PDF only to read the size of its first page
 * (the first "/MediaBox [x0 y0 x1 y1]" in the data) and renders nothing: drawPage leaves
 * the bitmap as it is.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

typedef struct {
	double x0, y0, x1, y1;
} hspdf_doc;

static int is_space(char c)
{
	return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '\0';
}

/* Reads a PDF number (integer or real) at *p; locale independent. Returns 0 if there is none. */
static int read_number(const char **p, const char *end, double *out)
{
	const char *s = *p;
	double v = 0, scale = 1, sign = 1;
	int digits = 0;

	while (s < end && is_space(*s))
		s++;
	if (s < end && (*s == '-' || *s == '+')) {
		if (*s == '-')
			sign = -1;
		s++;
	}
	for (; s < end && *s >= '0' && *s <= '9'; s++, digits++)
		v = v * 10 + (*s - '0');
	if (s < end && *s == '.')
		for (s++; s < end && *s >= '0' && *s <= '9'; s++, digits++)
			v += (*s - '0') * (scale /= 10);
	if (!digits)
		return 0;
	*out = sign * v;
	*p = s;
	return 1;
}

/* Parses the first "/MediaBox" followed by "[" and four numbers; NULL when there is none or the data is not a PDF. */
static hspdf_doc *open_data(const char *data, size_t len)
{
	static const char key[] = "/MediaBox";
	const size_t klen = sizeof(key) - 1;
	const char *end = data + len;
	const char *s;
	hspdf_doc *doc;
	double b[4];
	int i;

	if (len < 4 || memcmp(data, "%PDF", 4) != 0)
		return NULL;
	for (s = data; (size_t)(end - s) >= klen; s++) {
		const char *p;
		if (*s != '/' || memcmp(s, key, klen) != 0)
			continue;
		p = s + klen;
		while (p < end && is_space(*p))
			p++;
		if (p >= end || *p != '[')
			continue;
		p++;
		for (i = 0; i < 4 && read_number(&p, end, &b[i]); i++)
			;
		if (i < 4)
			continue;
		doc = malloc(sizeof(*doc));
		if (doc == NULL)
			return NULL;
		doc->x0 = b[0];
		doc->y0 = b[1];
		doc->x1 = b[2];
		doc->y1 = b[3];
		return doc;
	}
	return NULL;
}

static int extent(double a, double b)
{
	double d = b > a ? b - a : a - b;
	return (int)(d + 0.5);
}

/* Stores the page size in the Java fields width and height and returns the handle (0 on failure). */
static jlong finish_open(JNIEnv *env, jobject thiz, hspdf_doc *doc)
{
	jclass cls;

	if (doc == NULL)
		return 0;
	cls = (*env)->GetObjectClass(env, thiz);
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "width", "I"), extent(doc->x0, doc->x1));
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "height", "I"), extent(doc->y0, doc->y1));
	return (jlong)(intptr_t)doc;
}

JNIEXPORT jboolean JNICALL Java_com_lansano_hspdf_HsPdfCore_init(JNIEnv *env, jclass cls, jstring temppath)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lansano_hspdf_HsPdfCore_term(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_lansano_hspdf_HsPdfCore_openFile(JNIEnv *env, jobject thiz, jstring filename, jstring password, jint bgcolor)
{
	const char *path;
	FILE *f;
	char *data = NULL;
	long len = -1;
	hspdf_doc *doc = NULL;

	if (filename == NULL)
		return 0;
	path = (*env)->GetStringUTFChars(env, filename, NULL);
	if (path == NULL)
		return 0;
	f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (f == NULL)
		return 0;
	if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
			&& (data = malloc(len)) != NULL && fread(data, 1, len, f) == (size_t)len)
		doc = open_data(data, len);
	free(data);
	fclose(f);
	return finish_open(env, thiz, doc);
}

JNIEXPORT jlong JNICALL Java_com_lansano_hspdf_HsPdfCore_openBuffer(JNIEnv *env, jobject thiz, jstring password, jint bgcolor)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jbyteArray buf = (jbyteArray)(*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "fileBuffer", "[B"));
	jbyte *data;
	hspdf_doc *doc;

	if (buf == NULL)
		return 0;
	data = (*env)->GetByteArrayElements(env, buf, NULL);
	if (data == NULL)
		return 0;
	doc = open_data((const char *)data, (size_t)(*env)->GetArrayLength(env, buf));
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return finish_open(env, thiz, doc);
}

JNIEXPORT void JNICALL Java_com_lansano_hspdf_HsPdfCore_destroying(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID fid = (*env)->GetFieldID(env, cls, "globals", "J");
	jlong handle = (*env)->GetLongField(env, thiz, fid);

	(*env)->SetLongField(env, thiz, fid, 0);
	free((hspdf_doc *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_lansano_hspdf_HsPdfCore_drawPage(JNIEnv *env, jobject thiz, jobject bitmap,
		jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH)
{
	/* Nothing is rendered: the bitmap keeps what it holds. */
}

/*
 * libicompress: the native png(src, dst) of MainActivity. Reads the source PNG with libpng and
 * writes the same image, losslessly, to dst at zlib's strongest compression.
 * Returns 0 on success, non-zero on failure.
 */
#include <jni.h>
#include <png.h>
#include <stdio.h>
#include <zlib.h>

static int recompress(const char *src, const char *dst)
{
    int status = 1;
    FILE *in = fopen(src, "rb");
    FILE *volatile out = NULL;
    png_structp reader = png_create_read_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);
    png_infop info = png_create_info_struct(reader);
    png_structp writer = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);

    if (in == NULL || info == NULL || writer == NULL) {
        goto done;
    }
    if (setjmp(png_jmpbuf(reader))) {
        goto done;
    }
    if (setjmp(png_jmpbuf(writer))) {
        goto done;
    }
    png_init_io(reader, in);
    png_read_png(reader, info, PNG_TRANSFORM_IDENTITY, NULL);

    out = fopen(dst, "wb");
    if (out == NULL) {
        goto done;
    }
    png_init_io(writer, out);
    png_set_compression_level(writer, Z_BEST_COMPRESSION);
    png_write_png(writer, info, PNG_TRANSFORM_IDENTITY, NULL);
    status = 0;

done:
    png_destroy_write_struct(&writer, NULL);
    png_destroy_read_struct(&reader, &info, NULL);
    if (out != NULL) {
        fclose(out);
    }
    if (in != NULL) {
        fclose(in);
    }
    return status;
}

JNIEXPORT jint JNICALL
Java_tormemex_corp_truepng_jpg_MainActivity_png(JNIEnv *env, jobject self, jstring src, jstring dst)
{
    const char *srcPath = (*env)->GetStringUTFChars(env, src, NULL);
    const char *dstPath = (*env)->GetStringUTFChars(env, dst, NULL);
    int status = recompress(srcPath, dstPath);

    (*env)->ReleaseStringUTFChars(env, src, srcPath);
    (*env)->ReleaseStringUTFChars(env, dst, dstPath);
    return status;
}

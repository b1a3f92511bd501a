/*
 * Stand-in for libmagickplz, the native filter library MagickUtil loads. It has no filters:
 * nativeGetFilteredImage returns a width x height ARGB_8888 copy of the pixels it is given, in
 * the layout Bitmap.copyPixelsFromBuffer reads. ARGB_8888 pixels are copied as they are; the
 * other configs are converted, with the byte order of each channel taken from an ARGB_8888
 * Bitmap (R, G, B, A on a device). The copy is a Java direct buffer, so it needs no freeing.
 */
#include <jni.h>
#include <string.h>

/* pos[0..3]: byte offsets of red, green, blue and alpha in an ARGB_8888 pixel */
static void channel_offsets(JNIEnv *env, int pos[4]) {
  unsigned char pixel[4];
  int i;
  jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
  jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
  jobject argb = (*env)->GetStaticObjectField(env, configClass,
      (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
  jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, (*env)->GetStaticMethodID(env, bitmapClass,
      "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, argb);
  (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "eraseColor", "(I)V"), (jint) 0xff402010);
  (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"),
      (*env)->NewDirectByteBuffer(env, pixel, 4));
  for (i = 0; i < 4; i++)
    pos[pixel[i] == 0x40 ? 0 : pixel[i] == 0x20 ? 1 : pixel[i] == 0x10 ? 2 : 3] = i;
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong value) {
  (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"), value);
}

JNIEXPORT jobject JNICALL Java_com_jalbevia_magickplz_MagickUtil_nativeGetFilteredImage(JNIEnv *env, jclass cls,
    jobject byteBuffer, jint width, jint height, jobject bitmapFormat, jstring name, jboolean isThumb, jobject outParams) {
  jlong count = (jlong) width * height, i;
  int pos[4];
  jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
  jobject out = (*env)->CallStaticObjectMethod(env, bufferClass,
      (*env)->GetStaticMethodID(env, bufferClass, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), (jint) (count * 4));
  if (out == NULL)
    return NULL;
  const unsigned char *src = (*env)->GetDirectBufferAddress(env, byteBuffer);
  unsigned char *dst = (*env)->GetDirectBufferAddress(env, out);

  jstring configName = (*env)->CallObjectMethod(env, bitmapFormat,
      (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmapFormat), "name", "()Ljava/lang/String;"));
  const char *config = (*env)->GetStringUTFChars(env, configName, NULL);
  int kind = strcmp(config, "RGB_565") == 0 ? 1 : strcmp(config, "ARGB_4444") == 0 ? 2 : strcmp(config, "ALPHA_8") == 0 ? 3 : 0;
  if (kind == 0) {
    memcpy(dst, src, count * 4);
  } else {
    channel_offsets(env, pos);
    for (i = 0; i < count; i++) {
      unsigned char *d = dst + 4 * i;
      unsigned int p = kind == 3 ? src[i] : src[2 * i] | src[2 * i + 1] << 8;
      if (kind == 1) {
        unsigned int r = p >> 11, g = (p >> 5) & 0x3f, b = p & 0x1f;
        d[pos[0]] = r << 3 | r >> 2;
        d[pos[1]] = g << 2 | g >> 4;
        d[pos[2]] = b << 3 | b >> 2;
        d[pos[3]] = 0xff;
      } else if (kind == 2) {
        /* 4 bits each, premultiplied: red in the top bits, alpha in the bottom ones */
        d[pos[0]] = (p >> 12) * 17;
        d[pos[1]] = ((p >> 8) & 0xf) * 17;
        d[pos[2]] = ((p >> 4) & 0xf) * 17;
        d[pos[3]] = (p & 0xf) * 17;
      } else {
        d[pos[0]] = d[pos[1]] = d[pos[2]] = 0;
        d[pos[3]] = p;
      }
    }
  }
  (*env)->ReleaseStringUTFChars(env, configName, config);

  set_long(env, outParams, "width", width);
  set_long(env, outParams, "height", height);
  (*env)->SetBooleanField(env, outParams,
      (*env)->GetFieldID(env, (*env)->GetObjectClass(env, outParams), "needsFree", "Z"), JNI_FALSE);
  return out;
}

JNIEXPORT void JNICALL Java_com_jalbevia_magickplz_MagickUtil_nativeFreeByteBufferMemory(JNIEnv *env, jclass cls, jobject buffer) {
}

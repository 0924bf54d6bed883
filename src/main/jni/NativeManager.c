/*
 * NativeManager: the key material that AuthorizePinPresenter mixes into the PIN's hash.
 * getEncTrack() is the single key of PINs saved without a version; getEncRangeItem(digit) gives
 * one piece for each device digit of the version 2 key.
 */
#include <jni.h>

static const char *track = "KFXoRKAbCLetUJRI6ZDhmjXha441VisG";

static const char *range[10] = {
    "wA6CjU",
    "iWQeZz",
    "R8Y6IH",
    "5UkhTS",
    "hrWHrs",
    "c13Mk3",
    "VtwXs8",
    "Ou7jUB",
    "D4Rf33",
    "2DpEN5"
};

JNIEXPORT jstring JNICALL
Java_com_garmetor_liteforex_code_fragments_authorizePinFragment_AuthorizePinPresenter_getEncTrack(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, track);
}

JNIEXPORT jstring JNICALL
Java_com_garmetor_liteforex_code_fragments_authorizePinFragment_AuthorizePinPresenter_getEncRangeItem(JNIEnv *env, jobject self, jint digit)
{
    return (*env)->NewStringUTF(env, digit >= 0 && digit < 10 ? range[digit] : "");
}

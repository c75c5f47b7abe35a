/*
 * Stand-in for the vendor's native zip library libchilkatzip.so, which ZipChilkatsoftUtil loads
 * with System.loadLibrary("chilkatzip"). The Java stand-in com.chilkatsoft.CkZip does the work;
 * this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}

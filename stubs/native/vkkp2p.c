/*
 * Stand-in for the native P2P/VOD engine that P2PManager extracts from the class resource
 * com/talmefen/p2p/vkkp2p64.bin (or vkkp2p.bin), loads with System.load and calls through
 * com.talmefen.p2p.Vkkp2pi. It serves nothing: init reads the configuration file it is given and
 * returns its http_port (-1 without the file or the key); fini returns 0.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_talmefen_p2p_Vkkp2pi_init(JNIEnv *env, jclass cls, jstring path, jstring config)
{
	char line[512];
	const char *name;
	FILE *f;
	int port = -1;

	if (config == NULL)
		return -1;
	name = (*env)->GetStringUTFChars(env, config, NULL);
	f = fopen(name, "r");
	(*env)->ReleaseStringUTFChars(env, config, name);
	if (f == NULL)
		return -1;
	while (fgets(line, sizeof line, f) != NULL) {
		if (strncmp(line, "http_port=", 10) == 0) {
			port = atoi(line + 10);
			break;
		}
	}
	fclose(f);
	return port;
}

JNIEXPORT jint JNICALL Java_com_talmefen_p2p_Vkkp2pi_fini(JNIEnv *env, jclass cls)
{
	return 0;
}

/*
 * STAND-IN for the OS's VPN device (not Android's): the native half of ShadowVpnServiceBuilder.
 *
 * Robolectric has no TUN device. establish() opens two ParcelFileDescriptors and this puts the two
 * ends of a packet socket pair in place of their fds: one is the TUN fd the service hands to the
 * core, the other is the device side that a test or the start writes packets into or closes.
 */
#include <jni.h>
#include <errno.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_belledor_android_stubs_ShadowVpnServiceBuilder_socketPair(
        JNIEnv *env, jclass c, jint tunFd, jint deviceFd) {
    int sv[2], err = 0;
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) != 0) return errno;
    if (dup2(sv[0], tunFd) < 0 || dup2(sv[1], deviceFd) < 0) err = errno;
    close(sv[0]);
    close(sv[1]);
    return err;
}

/*
 * Stand-in for the app's native library "system" (net.nortara.socks.System), which is outside
 * code that can't be had here. sendfd connects to the unix socket at the given path and sends the
 * descriptor there with SCM_RIGHTS; jniclose closes a descriptor.
 * Built by the Maven build into target/native/libsystem.so.
 */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_net_nortara_socks_System_sendfd(JNIEnv *env, jclass cls, jint fd, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return -1;
    struct sockaddr_un address;
    memset(&address, 0, sizeof(address));
    address.sun_family = AF_UNIX;
    strncpy(address.sun_path, name, sizeof(address.sun_path) - 1);
    (*env)->ReleaseStringUTFChars(env, path, name);

    int sock = socket(AF_UNIX, SOCK_STREAM, 0);
    if (sock < 0) return -1;
    if (connect(sock, (struct sockaddr *) &address, sizeof(address)) < 0) {
        close(sock);
        return -1;
    }
    char byte = 0;
    struct iovec data = { &byte, 1 };
    char control[CMSG_SPACE(sizeof(int))];
    memset(control, 0, sizeof(control));
    struct msghdr message;
    memset(&message, 0, sizeof(message));
    message.msg_iov = &data;
    message.msg_iovlen = 1;
    message.msg_control = control;
    message.msg_controllen = sizeof(control);
    struct cmsghdr *header = CMSG_FIRSTHDR(&message);
    header->cmsg_level = SOL_SOCKET;
    header->cmsg_type = SCM_RIGHTS;
    header->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(header), &fd, sizeof(int));
    int sent = sendmsg(sock, &message, 0);
    close(sock);
    return sent < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_net_nortara_socks_System_jniclose(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}

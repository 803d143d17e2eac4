/*
 * tunhelper: the native methods of com.galmerix.BlackHorseVpnService. It starts tun2socks with
 * the TUN descriptor inherited across exec, and ends and reaps it again.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_galmerix_BlackHorseVpnService_nativeSpawnTun2socks(JNIEnv *env, jobject self,
        jstring binaryPath, jint tunFd, jstring proxyUrl) {
    const char *binary = (*env)->GetStringUTFChars(env, binaryPath, NULL);
    const char *proxy = (*env)->GetStringUTFChars(env, proxyUrl, NULL);
    char device[32];
    snprintf(device, sizeof device, "fd://%d", (int) tunFd);
    char *const argv[] = {(char *) binary, "-device", device, "-proxy", (char *) proxy, NULL};

    pid_t pid = fork();
    if (pid == 0) {
        /* Only async-signal-safe calls between fork and exec. */
        int flags = fcntl(tunFd, F_GETFD);
        if (flags >= 0) fcntl(tunFd, F_SETFD, flags & ~FD_CLOEXEC);
        execv(binary, argv);
        _exit(127);
    }
    (*env)->ReleaseStringUTFChars(env, binaryPath, binary);
    (*env)->ReleaseStringUTFChars(env, proxyUrl, proxy);
    return pid < 0 ? -1 : (jint) pid;
}

JNIEXPORT void JNICALL
Java_com_galmerix_BlackHorseVpnService_nativeKillProcess(JNIEnv *env, jobject self, jint pid) {
    if (kill(pid, SIGTERM) == 0) waitpid(pid, NULL, 0);
}

JNIEXPORT void JNICALL
Java_com_galmerix_BlackHorseVpnService_nativeCloseFd(JNIEnv *env, jobject self, jint fd) {
    close(fd);
}

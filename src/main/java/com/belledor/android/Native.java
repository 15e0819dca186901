/*
 * Static JNI entry points into the belledor_jni native library, which is loaded once when the
 * class is first initialised. Most methods take an int handle argument; start and attach return an
 * int.
 */
package com.belledor.android;

/**
 * JNI-обёртки над нативной библиотекой belledor_jni.
 */
public final class Native {
    static {
        // Loading in the static initialiser means the first use of the class fails with
        // UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("belledor_jni");
    }

    /**
     * Private constructor: only the static members are used.
     */
    private Native() {}

    public static native String version();

    public static native int start(String link);

    public static native int attach(int handle, String uapi, int tunFd);

    public static native void turnOff(int handle);

    public static native String waitWrapAProvision(int handle, int timeoutMs);

    public static native int waitReady(int handle, int timeoutMs);

    public static native String stats(int handle);

    public static native void setLogFilePath(String path);

    public static native void pause(int handle);

    public static native void resume(int handle);

    public static native String probeCreds(String joinLink, String credsJSON);

    public static native String relayIP(int handle);

    public static native void pathUp(int handle);

    public static native void pathChanged(int handle);

    public static native String authError();

    public static native void wakeHealthCheck(int handle);
}

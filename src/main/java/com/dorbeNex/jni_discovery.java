/*
 * Static bridge to the native discovery library. Callers run Init and StartDiscovery, read
 * getDeviceList, then StopDiscovery and Uninit. If the library fails to load, only a warning is
 * printed, and later native calls throw UnsatisfiedLinkError.
 */
package com.dorbeNex;

public class jni_discovery {

    //兼容性处理
    static {
        try {
            System.loadLibrary("discovery_jni");
        } catch(UnsatisfiedLinkError ex) {
            System.err.println("WARNING: Could not load library libdiscovery_jni.so by default path!");
            // 避免因找不到 *.so 而导致程序崩溃
        }
    }

    
    public static native boolean Init();

    public static native boolean StartDiscovery();
    
    public static native boolean StopDiscovery();
    
    public static native boolean Uninit();
    
    public static native String getDeviceList();

}

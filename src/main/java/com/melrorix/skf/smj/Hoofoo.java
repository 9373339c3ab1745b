/*
 * Loads the native library once through JNA; later init calls ignore their path.
 */
package com.melrorix.skf.smj;

import com.sun.jna.Native;

public class Hoofoo {
    public static SkfImpl skf = null;

    public static synchronized void init(String filePath) {
        if (skf == null) {
            skf = Native.loadLibrary(filePath, SkfImpl.class);
        }
    }
}

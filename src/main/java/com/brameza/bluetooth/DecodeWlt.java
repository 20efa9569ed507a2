/*
 * Loads the DecodeWlt native library on first use of the class, logging any load failure instead
 * of throwing, and declares its native Wlt2Bmp file conversion.
 */
package com.brameza.bluetooth;

import com.brameza.padreader.util;

public class DecodeWlt {

    static {
        try {
            System.loadLibrary("DecodeWlt");
        }catch (UnsatisfiedLinkError e) {
            util.DebugLog(e.getMessage());
        }
    }
    public native int Wlt2Bmp(String wltFile, String bmpFile);
}

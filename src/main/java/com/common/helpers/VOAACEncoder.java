/*
 * Declares native AAC encoder calls implemented in the aac-encoder library, which loads on class
 * initialization.
 */
package com.common.helpers;

public class VOAACEncoder {
    public native void init(int sampleRate, int channelCount, int mediaDataSize,
                            int PCM_SIZE, String output);

    public native void encode(byte[] data);

    public native void uninit();

    static {
        System.loadLibrary("aac-encoder");
    }
}

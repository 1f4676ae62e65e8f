/*
 * Callback interface taking the captured image's data as one byte array.
 */
package com.pili.pldroid.player;

public interface PLOnImageCapturedListener {
    void onImageCaptured(byte[] data);
}

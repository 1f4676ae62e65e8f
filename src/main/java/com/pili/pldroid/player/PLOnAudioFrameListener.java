/*
 * Callback interface taking an audio frame's bytes with size, rate, channels, width and ts.
 */
package com.pili.pldroid.player;

public interface PLOnAudioFrameListener {
    void onAudioFrameAvailable(byte[] data, int size, int sampleRate, int channels, int dataWidth, long ts);
}

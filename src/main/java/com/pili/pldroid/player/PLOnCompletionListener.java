/*
 * Callback interface with no arguments, called when playback reaches its completion.
 */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}

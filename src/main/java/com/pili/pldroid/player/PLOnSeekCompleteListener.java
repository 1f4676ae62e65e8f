/*
 * Callback interface with no arguments, called once a seek has completed.
 */
package com.pili.pldroid.player;

public interface PLOnSeekCompleteListener {
    void onSeekComplete();
}

/*
 * Callback interface taking the integer error code that the player reports on failure.
 */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    void onError(int errorCode);
}

/*
 * The states of a player's life, from IDLE through playback to DESTROYED.
 */
package com.pili.pldroid.player;

public enum PlayerState {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PLAYING_CACHE,
    PAUSED,
    BUFFERING,
    RECONNECTING,
    COMPLETED,
    ERROR,
    DESTROYED
}

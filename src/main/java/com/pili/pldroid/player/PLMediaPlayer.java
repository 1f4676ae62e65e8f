/*
 * Public player type, passing the context and options straight to the engine's MediaPlayer.
 */
package com.pili.pldroid.player;

import android.content.Context;

import com.qiniu.qplayer.mediaEngine.MediaPlayer;

public class PLMediaPlayer extends MediaPlayer {

    public PLMediaPlayer(Context context, AVOptions options) {
        super(context, options);
    }
}

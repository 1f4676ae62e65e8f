/*
 * Holds a render view, from the subclass, as a full-size child, and joins it to one MediaPlayer.
 * The surface that the render callback reports is kept in a field and given to the player,
 * whichever of the two arrives first. It is cleared again when the surface is destroyed. The
 * player's video size changes are forwarded to the render view, and the display aspect ratio is
 * kept here for the subclass to measure by.
 */
package com.pili.pldroid.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.qiniu.qplayer.mediaEngine.MediaPlayer;

/**
 * Shows a player's video in a render view, sized by the display aspect ratio.
 */
public abstract class ScalableVideoView extends FrameLayout {

    public static final int ASPECT_RATIO_ORIGIN = 0;
    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;

    /**
     * Starts as fit-parent until setDisplayAspectRatio changes it.
     */
    private int displayAspectRatio = ASPECT_RATIO_FIT_PARENT;
    private MediaPlayer mediaPlayer;
    /**
     * Kept so that a player joined after the surface exists still receives it in setMediaPlayer.
     */
    private Surface surface;

    public ScalableVideoView(Context context) {
        super(context);
        init(context);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ScalableVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Called from init during this class's constructor, before the subclass's own field
     * initializers have run. It must therefore not depend on fields the subclass assigns in its
     * initializers.
     */
    protected abstract RenderView getRenderView();

    protected void init(Context context) {
        // Index 0 places the render view beneath any other children.
        addView(getRenderView().getView(), 0,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getRenderView().setRenderCallback(renderCallback);
    }

    public void setDisplayAspectRatio(int ratio) {
        displayAspectRatio = ratio;
        // Asks for a new layout so that the new ratio takes effect at the next measure.
        getRenderView().getView().requestLayout();
    }

    public int getDisplayAspectRatio() {
        return displayAspectRatio;
    }

    /**
     * Joins the player that this view shows: it gets the view's surface, and its video size sizes
     * the render view.
     */
    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
        if (player == null) {
            // With null, the view keeps no player, and later surface callbacks reach none.
            return;
        }
        player.setOnVideoSizeChangedListener(new PLOnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                getRenderView().setVideoSize(width, height);
            }
        });
        if (surface != null) {
            // The surface was created before this player was joined, so it is handed over now
            // instead of waiting for the next callback.
            player.setSurface(surface);
        }
    }

    private final RenderView.RenderCallback renderCallback = new RenderView.RenderCallback() {
        @Override
        public void onSurfaceCreated(Surface created, int width, int height) {
            // A new surface is handled just like a changed one: it is stored and passed to the
            // player.
            onSurfaceChanged(created, width, height);
        }

        @Override
        public void onSurfaceChanged(Surface changed, int width, int height) {
            surface = changed;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(changed);
            }
        }

        @Override
        public void onSurfaceDestroyed(Surface destroyed) {
            // The field is cleared so that a player joined later is not given a destroyed surface.
            surface = null;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
        }
    };
}

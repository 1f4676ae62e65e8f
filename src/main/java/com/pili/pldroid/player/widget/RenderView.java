/*
 * The contract the scaling view needs from its render surface: a View to add, a video size to size
 * it by, and a callback for the Surface's creation, change and destruction.
 */
package com.pili.pldroid.player.widget;

import android.view.Surface;
import android.view.View;

/**
 * A view that the video is rendered into.
 */
public interface RenderView {

    View getView();

    void setVideoSize(int width, int height);

    void setRenderCallback(RenderCallback callback);

    interface RenderCallback {

        void onSurfaceCreated(Surface surface, int width, int height);

        void onSurfaceChanged(Surface surface, int width, int height);

        void onSurfaceDestroyed(Surface surface);
    }
}

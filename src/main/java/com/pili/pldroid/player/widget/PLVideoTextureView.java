/*
 * Shows video through a TextureView that can be rotated by a multiple of 90 degrees and, in split
 * modes, stretched along one axis. init creates the inner RenderTextureView. Its onMeasure asks
 * VideoLayoutCalculator for sizes and sets a scale matrix from the outer split fields. The outer
 * onMeasure and onLayout then measure, lay out, rotate and translate the first child. One
 * SurfaceTexture is kept in a shared field across surface recreation and released on detach, and a
 * RenderCallback is told of each surface event through new Surface wrappers.
 */
package com.pili.pldroid.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pili.pldroid.player.common.Logger;
import com.pili.pldroid.player.common.VideoLayoutCalculator;

@TargetApi(16)
public class PLVideoTextureView extends ScalableVideoView {

    /**
     * First child, captured on attach; while null, outer measure and layout fall back to the base
     * class.
     */
    private View childView;
    private RenderTextureView renderView;
    private int displayOrientation = 0;
    /**
     * Texture kept across surface recreation and owned by this view; onSurfaceTextureDestroyed
     * returns false, so TextureView does not release it.
     */
    private SurfaceTexture surfaceTexture;
    private int splitMode = SPLIT_MODE_NONE;
    /**
     * -1 marks no preferred size; both values are passed as they are to VideoLayoutCalculator.
     */
    private int preferredSplitWidth = -1;
    private int preferredSplitHeight = -1;
    private Matrix transformMatrix = new Matrix();
    /**
     * -1 in both scale fields means no split scaling and gives an identity transform. These fields
     * are distinct from View's scale properties.
     */
    private float scaleX = -1;
    private float scaleY = -1;

    /**
     * Compared only in switch statements; any other value matches no case.
     */
    public static final int SPLIT_MODE_VERTICAL = 4567;
    public static final int SPLIT_MODE_HORIZONTAL = 5678;
    public static final int SPLIT_MODE_NONE = 6789;

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * get texture view
     *
     * @return the texture view used for rendering
     */
    public TextureView getTextureView(){
        return renderView;
    }

    /**
     * set mirror
     *
     * @param mirror    the mirror to set
     */
    public void setMirror(boolean mirror) {
        // Uses View's scaleX property on the whole container, not the scaleX field, so the mirror
        // applies on top of the child's rotation.
        setScaleX(mirror ? -1f : 1f);
    }

    /**
     * set display orientation
     *
     * @param degree    the display rotation in degrees: 0, 90, 180 or 270
     * @return false if the degree is not supported
     */
    public boolean setDisplayOrientation(int degree) {
        if (degree != 0 && degree != 90 && degree != 180 && degree != 270) {
            return false;
        }
        degree %= 360;
        // Only a real change starts a new measure and layout, which re-rotates the child.
        if (displayOrientation != degree) {
            displayOrientation = degree;
            invalidate();
            requestLayout();
        }
        return true;
    }

    /**
     * get display orientation
     *
     * @return the display rotation in degrees
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * set split mode
     *
     * @param mode
     */
    public void setSplitMode(int mode, int preferredWidth, int preferredHeight) {
        // No layout is requested here, so the new mode takes effect at the next measure of the
        // render view.
        splitMode = mode;
        preferredSplitWidth = preferredWidth;
        preferredSplitHeight = preferredHeight;
    }

    /**
     * disable split mode
     */
    public void disableSplitMode() {
        splitMode = SPLIT_MODE_NONE;
        preferredSplitWidth = -1;
        preferredSplitHeight = -1;
    }

    protected class RenderTextureView extends TextureView implements RenderView {

        private RenderCallback renderCallback;
        private int videoWidth = 0;
        private int videoHeight = 0;

        public RenderTextureView(Context context) {
            super(context);
            setSurfaceTextureListener(surfaceTextureListener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            VideoLayoutCalculator.LayoutResult result =
                    VideoLayoutCalculator.calculate(
                            getDisplayAspectRatio(),
                            widthMeasureSpec,
                            heightMeasureSpec,
                            videoWidth,
                            videoHeight,
                            splitMode,
                            preferredSplitWidth,
                            preferredSplitHeight);

            // No transform is set on this path, so a matrix from an earlier measure stays in
            // effect.
            if (result.width == 0 || result.height == 0 || result.videoWidth == 0 || result.videoHeight == 0) {
                // 1. when measure width/height is zero
                // 2. when video width/height is zero
                // we just set the measured size without any scale transform.
                setMeasuredDimension(result.width, result.height);
                return;
            }

            // TextureView stretches frames to fill the view, so scaling one axis by the ratio of
            // video aspect to view aspect restores the video's shape. For example, with view
            // 400x800 and video 1280x720, scaleX = 3.2 * 1.111 ≈ 3.556, and (int)(1280 * 3.556) =
            // 4551 > 400, so scaleX is kept.
            switch (splitMode) {
                case SPLIT_MODE_VERTICAL:
                    // we need make a scale for split mode
                    scaleX = ((float) result.videoWidth / result.width) * ((float) result.height / result.videoHeight);
                    scaleY = 1.0f;
                    // For example, with view 1000x500 and video 640x720, scaleX ≈ 0.444 gives 284
                    // <= 1000, so the Y axis is scaled by (720/500) * (1000/640) = 2.25 instead.
                    if ((int)(result.videoWidth * scaleX) <= result.width) {
                        // switch to use other scale solution.
                        scaleX = 1.0f;
                        scaleY = ((float) result.videoHeight / result.height) * ((float) result.width / result.videoWidth);
                    }
                    break;
                case SPLIT_MODE_HORIZONTAL:
                    // we need make a scale for split mode
                    scaleX = 1.0f;
                    // This mirrors the vertical case: it tries the Y axis first and switches to X
                    // when the scaled video height would not exceed the view height.
                    scaleY = ((float) result.videoHeight / result.height) * ((float) result.width / result.videoWidth);
                    if ((int)(result.videoHeight * scaleY) <= result.height) {
                        // switch to use other scale solution.
                        scaleX = ((float) result.videoWidth / result.width) * ((float) result.height / result.videoHeight);
                        scaleY = 1.0f;
                    }
                    break;
                case SPLIT_MODE_NONE:
                    // reset scale value
                    scaleX = -1.0f;
                    scaleY = -1.0f;
                    break;
            }

            // A mode that matches no case leaves the scales from the previous measure unchanged.
            if (scaleX == -1 && scaleY == -1) {
                transformMatrix.setScale(1, 1);
            } else {
                // Scaling about the view centre keeps the stretched image centred, with equal
                // overflow on both sides.
                transformMatrix.setScale(scaleX, scaleY, result.width / 2.0f, result.height / 2.0f);
            }
            setTransform(transformMatrix);

            setMeasuredDimension(result.width, result.height);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void setVideoSize(int width, int height) {
            // The new size only takes effect through the measure pass that requestLayout triggers.
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }

        @Override
        public void setRenderCallback(RenderCallback callback) {
            renderCallback = callback;
        }

        private SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A kept texture is reattached and the newly offered one is released, so the same
                // texture keeps receiving frames across surface recreation.
                if (surfaceTexture != null) {
                    renderView.setSurfaceTexture(surfaceTexture);
                    surface.release();
                    Logger.log("PLVideoTextureView", "onSurfaceTextureAvailable: replace surface");
                } else {
                    surfaceTexture = surface;
                    Logger.log("PLVideoTextureView", "onSurfaceTextureAvailable: new surface");
                }
                if (renderCallback != null) {
                    Logger.log("PLVideoTextureView", "onSurfaceTextureAvailable: onSurfaceCreated");
                    // The Surface wraps the kept texture, but width and height are those reported
                    // for the new one.
                    renderCallback.onSurfaceCreated(new Surface(surfaceTexture), width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (renderCallback != null) {
                    // A new Surface wrapper is made on every size change, not reused from
                    // creation.
                    renderCallback.onSurfaceChanged(new Surface(surface), width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (renderCallback != null) {
                    renderCallback.onSurfaceDestroyed(new Surface(surface));
                    Logger.log("PLVideoTextureView", "onSurfaceTextureDestroyed");
                }
                // Returning false leaves the texture alive after destruction;
                // releaseSurfaceTexture frees it on detach.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        // The child is captured and its pivot set before the base attach logic runs.
        childView = this.getChildAt(0);
        if (childView != null) {
            // pivot at the top-left corner so that rotation and translation line up.
            childView.setPivotX(0.0f);
            childView.setPivotY(0.0f);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (childView == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        int width = right - left;
        int height = bottom - top;

        // The child is laid out in its unrotated frame: for 90 and 270 its width and height are
        // swapped, and the rotation set in onMeasure turns it to fit the container.
        switch (displayOrientation) {
            case 0:
            case 180:
                childView.layout(0, 0, width, height);
                break;
            case 90:
            case 270:
                childView.layout(0, 0, height, width);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (childView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = 0;
        int height = 0;

        switch (displayOrientation) {
            case 0:
            case 180:
                measureChild(childView, widthMeasureSpec, heightMeasureSpec);
                width = childView.getMeasuredWidth();
                height = childView.getMeasuredHeight();
                break;
            case 90:
            case 270:
                // The specs are swapped so the child measures in its rotated frame, and the
                // reported size swaps back to container axes.
                measureChild(childView, heightMeasureSpec, widthMeasureSpec);
                width = childView.getMeasuredHeight();
                height = childView.getMeasuredWidth();
                break;
            default:
                break;
        }

        setMeasuredDimension(width, height);

        // With the pivot at top-left, rotating by -90 maps the child to x in [0, width] and y in
        // [-height, 0], so translating Y by height brings it back into view. Rotating by -270 puts
        // x in [-width, 0], needing translation by width, and 180 needs both.
        switch (displayOrientation) {
            case 0:
                childView.setTranslationX(0);
                childView.setTranslationY(0);
                break;
            case 90:
                childView.setTranslationX(0);
                childView.setTranslationY(height);
                break;
            case 180:
                childView.setTranslationX(width);
                childView.setTranslationY(height);
                break;
            case 270:
                childView.setTranslationX(width);
                childView.setTranslationY(0);
                break;
            default:
                break;
        }

        // Rotation and translation are recomputed on every measure, after the container size is
        // known.
        childView.setRotation(-displayOrientation);
    }

    @Override
    protected void init(Context context) {
        // renderView must exist before the base init runs, because getRenderView returns this
        // field and would otherwise return null.
        renderView = new RenderTextureView(context);
        super.init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once released and cleared, the next onSurfaceTextureAvailable takes the new-surface
        // path.
        releaseSurfaceTexture();
    }

    private void releaseSurfaceTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    protected RenderView getRenderView() {
        return renderView;
    }
}

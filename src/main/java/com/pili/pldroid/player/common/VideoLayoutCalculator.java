/*
 * Works out the video view's measured size in one static pass. It starts from the spec sizes, and
 * returns early while the video size is still unknown. A split mode takes the preferred size,
 * capped by the spec. Otherwise the display aspect ratio chooses between the video's own size, the
 * largest box of its aspect, or the full measured area. The result also carries the video size,
 * which stays 0x0 in the unknown case.
 */
package com.pili.pldroid.player.common;

import android.view.View;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.pili.pldroid.player.widget.ScalableVideoView;

/**
 * Measures the video's view from the display aspect ratio, or from a split mode's preferred size.
 */
public class VideoLayoutCalculator {

    public static class LayoutResult {
        public int width;
        public int height;
        public int videoWidth;
        public int videoHeight;
    }

    public static LayoutResult calculate(int aspectRatio, int widthMeasureSpec, int heightMeasureSpec,
                                         int videoWidth, int videoHeight, int splitMode,
                                         int preferredSplitWidth, int preferredSplitHeight) {
        LayoutResult result = new LayoutResult();
        result.width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        // getDefaultSize gives the spec size under AT_MOST or EXACTLY, and the video size only
        // under UNSPECIFIED.
        result.height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth <= 0 || videoHeight <= 0) {
            // The video size is not known yet, so the result keeps the spec sizes and leaves
            // videoWidth and videoHeight at 0.
            return result;
        }
        result.videoWidth = videoWidth;
        result.videoHeight = videoHeight;
        if (splitMode == PLVideoTextureView.SPLIT_MODE_VERTICAL || splitMode == PLVideoTextureView.SPLIT_MODE_HORIZONTAL) {
            // The value -1 means no preference, so that side keeps its spec size. The aspect ratio
            // is ignored in split modes.
            if (preferredSplitWidth != -1) {
                // Caps the preferred size at the spec: a preferred 1000 against a width spec of
                // 400 gives 400.
                result.width = Math.min(preferredSplitWidth, View.MeasureSpec.getSize(widthMeasureSpec));
            }
            if (preferredSplitHeight != -1) {
                result.height = Math.min(preferredSplitHeight, View.MeasureSpec.getSize(heightMeasureSpec));
            }
        } else if (aspectRatio == ScalableVideoView.ASPECT_RATIO_ORIGIN
                && videoWidth <= result.width && videoHeight <= result.height) {
            // Taken only when the whole video fits. For example, 800x400 in 400x300 does not fit,
            // so it falls through to the box below and gets 400x200.
            result.width = videoWidth;
            result.height = videoHeight;
        } else if (aspectRatio != ScalableVideoView.ASPECT_RATIO_PAVED_PARENT) {
            // The largest box of the video's aspect inside the measured size.
            if ((long) videoWidth * result.height > (long) result.width * videoHeight) {
                // The video is wider than the box, so the width stays. For 160x80 in 400x300,
                // 160*300=48000 is more than 400*80=32000, so the height is 400*80/160=200. The
                // long products cannot overflow.
                result.height = result.width * videoHeight / videoWidth;
            } else {
                // The video is taller than the box, or the same aspect. For 80x160 in 400x300, the
                // width is 300*80/160=150 and the height stays.
                result.width = result.height * videoWidth / videoHeight;
            }
        }
        return result;
    }
}

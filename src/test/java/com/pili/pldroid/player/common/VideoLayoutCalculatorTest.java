/*
 * Checks VideoLayoutCalculator.calculate against an exact 400 width and an at-most 300 height.
 * Each case is written as "viewWxviewH videoWxvideoH", for the unknown size, each aspect ratio,
 * and the split modes with and without a preferred size.
 */
package com.pili.pldroid.player.common;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.pili.pldroid.player.widget.ScalableVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoLayoutCalculatorTest {

    private static final int SPEC_400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
    /**
     * Under AT_MOST, getDefaultSize gives the full 300, so every case starts from a 400x300 box.
     */
    private static final int AT_MOST_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

    private static String size(int ratio, int videoWidth, int videoHeight, int splitMode, int preferredWidth, int preferredHeight) {
        VideoLayoutCalculator.LayoutResult result = VideoLayoutCalculator.calculate(ratio, SPEC_400, AT_MOST_300,
                videoWidth, videoHeight, splitMode, preferredWidth, preferredHeight);
        return result.width + "x" + result.height + " " + result.videoWidth + "x" + result.videoHeight;
    }

    private static String size(int ratio, int videoWidth, int videoHeight) {
        // No split mode and no preferred size, so only the aspect ratio decides.
        return size(ratio, videoWidth, videoHeight, PLVideoTextureView.SPLIT_MODE_NONE, -1, -1);
    }

    @Test
    public void anUnknownVideoSizeKeepsTheSpecsSize() {
        // A 0x0 video returns before any scaling, so the box stays 400x300 and the video size
        // stays 0x0.
        assertEquals("400x300 0x0", size(ScalableVideoView.ASPECT_RATIO_FIT_PARENT, 0, 0));
    }

    @Test
    public void aspectRatiosFitKeepOrPaveTheVideo() {
        // 160x80 is wider than 400x300, so the width stays 400 and the height becomes
        // 400*80/160=200.
        assertEquals("400x200 160x80", size(ScalableVideoView.ASPECT_RATIO_FIT_PARENT, 160, 80));
        assertEquals("150x300 80x160", size(ScalableVideoView.ASPECT_RATIO_FIT_PARENT, 80, 160));
        // The video fits within 400x300, so ORIGIN keeps its own 160x80.
        assertEquals("160x80 160x80", size(ScalableVideoView.ASPECT_RATIO_ORIGIN, 160, 80));
        // 800x400 does not fit, so ORIGIN falls back to fitting: 400x200.
        assertEquals("400x200 800x400", size(ScalableVideoView.ASPECT_RATIO_ORIGIN, 800, 400));
        // PAVED keeps the whole 400x300 box, whatever the video's aspect.
        assertEquals("400x300 160x80", size(ScalableVideoView.ASPECT_RATIO_PAVED_PARENT, 160, 80));
    }

    @Test
    public void aSplitModeTakesThePreferredSizeWithinTheSpec() {
        // The preferred width of 1000 is capped to the 400 spec, and the preferred height of 50 is
        // kept.
        assertEquals("400x50 1000x1000", size(ScalableVideoView.ASPECT_RATIO_FIT_PARENT, 1000, 1000,
                PLVideoTextureView.SPLIT_MODE_HORIZONTAL, 1000, 50));
        // With -1 for both, the split mode keeps the box's 400x300.
        assertEquals("400x300 1000x1000", size(ScalableVideoView.ASPECT_RATIO_FIT_PARENT, 1000, 1000,
                PLVideoTextureView.SPLIT_MODE_VERTICAL, -1, -1));
    }
}

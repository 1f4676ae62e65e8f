/*
 * Exercises PLVideoTextureView inside a real Robolectric activity, which takes the system's part.
 * That means offering SurfaceTextures by hand, and measuring and laying out at exact sizes.
 * Players made through TestMedia.Player play small Y4M files and record the surfaces they receive.
 * The tests cover surface hand-over and keeping, measuring by aspect ratio, rotation, mirroring
 * and the split-mode transform, and every player is released after each test.
 */
package com.pili.pldroid.player.widget;

import static com.pili.pldroid.player.TestMedia.y4m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pili.pldroid.player.TestMedia.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLVideoTextureViewTest {

    private PLVideoTextureView view;
    private TextureView texture;

    @Before
    public void setUp() {
        // A set-up activity gives the view a window to attach to, and detaching from it is checked
        // later.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PLVideoTextureView(activity);
        activity.setContentView(view);
        texture = view.getTextureView();
    }

    private void measure(int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Laying out after measuring positions the children, so the texture's translation and
        // transform can be read.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** A SurfaceTexture that tells whether it was released. */
    private static class Texture extends SurfaceTexture {
        boolean released;

        Texture() {
            super(0);
        }

        @Override
        public void release() {
            released = true;
            super.release();
        }
    }

    /** The system's part: Robolectric gives the TextureView no SurfaceTexture by itself. */
    private Texture offerSurfaceTexture() {
        Texture surfaceTexture = new Texture();
        // Goes through the view's own listener, because the texture gets no SurfaceTexture by
        // itself.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 320, 240);
        return surfaceTexture;
    }

    private Player playing(int videoWidth, int videoHeight) throws Exception {
        // The player is made with null options.
        Player player = new Player(null);
        view.setMediaPlayer(player);
        // A two-frame Y4M file at the requested video size.
        player.open(y4m(videoWidth, videoHeight, 2).getPath());
        player.start();
        player.await("prepared");
        return player;
    }

    @After
    public void releasePlayers() {
        Player.releaseAll();
    }

    @Test
    public void theSurfaceReachesThePlayerAndItsTextureIsKeptUntilDetach() throws Exception {
        Texture kept = offerSurfaceTexture();
        Player player = playing(16, 8);
        // The texture was offered before the player joined, so the first surface that reached the
        // player came from setMediaPlayer.
        assertNotNull(player.surfaces.get(0));

        Texture offered = offerSurfaceTexture();
        // A second texture offered while one is kept is released at once, and the first stays in
        // use.
        assertTrue(offered.released);
        assertFalse(kept.released);
        assertSame(kept, texture.getSurfaceTexture());
        // The player has been given a non-null surface again after the second offer.
        assertNotNull(player.surfaces.get(player.surfaces.size() - 1));

        // Destroying the kept texture makes the view pass null to the player.
        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(kept);
        assertNull(player.surfaces.get(player.surfaces.size() - 1));
        ((ViewGroup) view.getParent()).removeView(view);
        // The kept texture is released only once the view is detached from the window.
        assertTrue(kept.released);
    }

    @Test
    public void measuresToThePlayersVideoByDisplayAspectRatio() throws Exception {
        // A 160x80 video has a 2:1 aspect, used by every check below.
        playing(160, 80);

        view.setDisplayAspectRatio(ScalableVideoView.ASPECT_RATIO_ORIGIN);
        measure(400, 400);
        // ORIGIN gives the video's own 160x80, because it fits within 400x400.
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());

        view.setDisplayAspectRatio(ScalableVideoView.ASPECT_RATIO_FIT_PARENT);
        measure(400, 400);
        assertEquals(400, view.getMeasuredWidth());
        // FIT gives the 2:1 box inside 400x400: 400 by 400*80/160=200.
        assertEquals(200, view.getMeasuredHeight());

        view.setDisplayAspectRatio(ScalableVideoView.ASPECT_RATIO_PAVED_PARENT);
        measure(400, 400);
        // PAVED takes the full height, instead of keeping the video's aspect.
        assertEquals(400, view.getMeasuredHeight());
    }

    @Test
    public void rotatesTheTextureViewByDisplayOrientation() {
        // 45 is not a supported angle, so setDisplayOrientation returns false.
        assertFalse(view.setDisplayOrientation(45));
        // Rotating does not replace the child: the texture stays first.
        assertSame(texture, view.getChildAt(0));
        // Each row holds an angle, the texture's measured width and height, and its translation x
        // and y. At 90 and 270 the texture is measured 300x400, so that once rotated it covers the
        // 400x300 view, and the translation brings it back into place.
        int[][] expected = {{0, 400, 300, 0, 0}, {90, 300, 400, 0, 300}, {180, 400, 300, 400, 300}, {270, 300, 400, 400, 0}};
        for (int[] row : expected) {
            assertTrue(view.setDisplayOrientation(row[0]));
            measure(400, 300);
            assertEquals(row[0], view.getDisplayOrientation());
            assertEquals(400, view.getMeasuredWidth());
            assertEquals(300, view.getMeasuredHeight());
            assertEquals(row[1], texture.getMeasuredWidth());
            assertEquals(row[2], texture.getMeasuredHeight());
            assertEquals(row[3], texture.getTranslationX(), 0);
            assertEquals(row[4], texture.getTranslationY(), 0);
            // The texture turns by the negative of the orientation.
            assertEquals(-row[0], texture.getRotation(), 0);
        }
    }

    @Test
    public void mirrorsTheView() {
        view.setMirror(true);
        // Mirroring flips the whole view horizontally through a scaleX of -1.
        assertEquals(-1f, view.getScaleX(), 0);
        view.setMirror(false);
        assertEquals(1f, view.getScaleX(), 0);
    }

    @Test
    public void splitModeCropScalesTheTextureToThePreferredSize() throws Exception {
        playing(1000, 1000);
        float[] values = new float[9];

        // A vertical split with a preferred size of 1000x500, for a 1000x1000 video.
        view.setSplitMode(PLVideoTextureView.SPLIT_MODE_VERTICAL, 1000, 500);
        measure(1000, 1000);
        assertEquals(1000, texture.getMeasuredWidth());
        assertEquals(500, texture.getMeasuredHeight());
        texture.getTransform(new Matrix()).getValues(values);
        assertEquals(1f, values[Matrix.MSCALE_X], 0);
        // The texture is measured 1000x500, and its transform scales y by 2, which is 1000/500, so
        // the square video is cropped instead of squeezed.
        assertEquals(2f, values[Matrix.MSCALE_Y], 0);

        view.disableSplitMode();
        // Marks the texture for layout so that the next measure works it out again.
        texture.requestLayout();
        measure(1000, 1000);
        assertEquals(1000, texture.getMeasuredHeight());
        // Once the split mode is off, the texture gets the full 1000 height and an identity
        // transform.
        assertTrue(texture.getTransform(new Matrix()).isIdentity());
    }
}

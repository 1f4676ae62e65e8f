/*
 * Tests the player's main behaviour in Robolectric: options reaching the engine, opening and
 * preparing files, the start/pause/complete/loop/stop lifecycle, seeking, clocks, surfaces, audio
 * and video frame output, setters, caches, statistics, wake locks, release and live streams. Every
 * test builds TestMedia.Player wrappers that record callbacks in their events list, and most read
 * engine state back through engineParam. Log output under the QPlayer tag is checked after
 * ShadowLog.clear(), so only the messages from the calls under test appear. All players are
 * released after each test.
 */
package com.qiniu.qplayer.mediaEngine;

import static com.pili.pldroid.player.TestMedia.engineParam;
import static com.pili.pldroid.player.TestMedia.waitFor;
import static com.pili.pldroid.player.TestMedia.wav;
import static com.pili.pldroid.player.TestMedia.y4m;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.TestMedia;
import com.pili.pldroid.player.TestMedia.Player;
import com.pili.pldroid.player.TestMedia.Server;
import com.pili.pldroid.player.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * Application context used for surfaces, wake locks and counting registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns only the message text of QPlayer log entries, in the order they were logged, for
     * comparison against expected lists.
     */
    private static List<String> log() {
        return ShadowLog.getLogsForTag("QPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @After
    public void releasePlayers() {
        Player.releaseAll();
    }

    @Test
    public void optionsReachTheEngineWhoseVersionMatches() throws Exception {
        // Options are applied in the constructor. Draining the main looper lets any posted setup
        // run before the engine is read. The test expects log-level 3 to reach the engine as 4,
        // and sdk-id to become the device id that Util reports.
        AVOptions options = new AVOptions();
        options.setInteger("timeout", 5000);
        options.setInteger("log-level", 3);
        options.setString("sdk-id", "device-1");
        Player player = new Player(options);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5000, engineParam(player, 285213184));
        assertEquals(4, engineParam(player, 285213472));
        assertEquals("device-1", Util.getDeviceId(app));
        assertEquals(PlayerState.IDLE, player.getState2());
        assertEquals(Collections.emptyList(), player.events);
    }

    @Test
    public void preparesAudioAndVideoFilesWithTheirFormatAndMetadata() throws Exception {
        Player audio = new Player(null).open(wav(300).getPath());
        Player video = new Player(null).open("file://" + y4m(16, 8, 5).getPath());
        audio.awaitPrepared();
        video.awaitPrepared();

        assertEquals(PlayerState.PREPARED, audio.getState2());
        assertEquals(300, audio.getDuration());
        assertEquals("8000", audio.getMetadata().get("sample_rate"));
        assertTrue(video.events.contains("size 16x8"));
        assertEquals(16, video.getVideoWidth());
        assertEquals(8, video.getVideoHeight());
        assertEquals("16", video.getMetadata().get("width"));
        assertEquals(500, video.getDuration());
    }

    @Test
    public void aMissingSourceOrAnotherFormatFailsToOpen() throws Exception {
        Player player = new Player(null);
        // Preparing with no data source set is refused with IllegalStateException rather than
        // reported as an error event.
        assertThrows(IllegalStateException.class, player::prepareAsync);

        player.open("/no/such/file.wav").await("error -2");
        assertEquals(PlayerState.ERROR, player.getState2());

        // A file that exists but is not media fails the same way as a missing one, with "error
        // -2", and leaves no metadata.
        Player text = new Player(null).open(TestMedia.write(".txt", "not media".getBytes()).getPath());
        text.await("error -2");
        assertEquals(PlayerState.ERROR, text.getState2());
        assertNull(text.getMetadata());
    }

    @Test
    public void callsMadeWhilePreparingAreReplayedInOrder() throws Exception {
        try (Server server = new Server(Files.readAllBytes(wav(1000).toPath()))) {
            // The server is held back by its gate, so the volume, seek and start calls below
            // arrive while the player is still preparing and are queued.
            Player player = new Player(null).open(server.url);
            player.setVolume(0.5f);
            player.seekTo(400);
            player.start();
            assertEquals(PlayerState.PREPARING, player.getState2());
            // The queued volume has not reached the engine yet, so the parameter still reads -1.
            assertEquals(-1, engineParam(player, 257));
            server.gate.countDown();
            player.await("info 10005");

            // A volume of 0.5f is stored as 50, a scale of 100; the settersReachTheEngine test
            // shows 1.25f stored as 125.
            assertEquals(50, engineParam(player, 257));
            assertTrue(player.events.indexOf("seek") < player.events.indexOf("info 10005"));
            assertTrue(player.isPlaying());
            assertTrue(player.getCurrentPosition() >= 400);
        }
    }

    @Test
    public void startsPausesCompletesLoopsAndStops() throws Exception {
        Player player = new Player(null).open(wav(200).getPath());
        player.awaitPrepared();
        player.start();
        assertEquals(PlayerState.PLAYING, player.getState2());
        player.await("info 10002");

        player.pause();
        player.await("info 30008");
        assertEquals(PlayerState.PAUSED, player.getState2());
        assertFalse(player.isPlaying());
        // A sleep of 50 ms with no change in position shows the clock is held while paused.
        long held = player.getCurrentPosition();
        Thread.sleep(50);
        assertEquals(held, player.getCurrentPosition());

        player.start();
        player.await("completion");
        assertEquals(PlayerState.COMPLETED, player.getState2());

        // With looping on, playback wraps instead of completing, and "info 1345" marks the wrap.
        // stop then leaves the state at COMPLETED and the position at 0.
        player.setLooping(true);
        player.start();
        player.await("info 1345");
        assertTrue(player.isPlaying());
        player.stop();
        assertEquals(PlayerState.COMPLETED, player.getState2());
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void aSecondSeekBeforeTheFirstCompletesOrOneBeyondTheEndIsRefused() throws Exception {
        try (Server server = new Server(Files.readAllBytes(wav(300).toPath()))) {
            Player player = new Player(null).open(server.url);
            // Both are replayed at once when the player is prepared, before the first completes.
            player.seekTo(100);
            player.seekTo(200);
            server.gate.countDown();
            player.await("info 565");
            player.await("seek");
            // Only the first queued seek takes effect: the position is 100 and one seek event is
            // recorded, not two.
            assertEquals(100, player.getCurrentPosition());
            assertEquals(1, Collections.frequency(player.events, "seek"));

            // A target of 5000 ms lies beyond the 300 ms file, so the seek ends in "error -4" and
            // the ERROR state.
            player.seekTo(5000);
            player.await("error -4");
            assertEquals(PlayerState.ERROR, player.getState2());
        }
    }

    @Test
    public void positionDurationAndTimestampsFollowTheClock() throws Exception {
        // Ten frames at 100 ms each give the 1000 ms duration checked below. After about 100 ms of
        // play the position must be at least 100 and not yet at the end, and the audio and video
        // timestamps must not lag behind it.
        Player player = new Player(null).open(y4m(16, 8, 10).getPath());
        player.awaitPrepared();
        assertEquals(1000, player.getDuration());
        player.start();
        Thread.sleep(100);

        long position = player.getCurrentPosition();
        assertTrue(position >= 100 && position < 1000);
        assertTrue(player.getVideoTimestamp() >= position);
        assertTrue(player.getAudioTimestamp() >= position);
    }

    @Test
    public void setDisplayHandsTheHoldersSurfaceToTheEngine() throws Exception {
        SurfaceHolder holder = new SurfaceView(app).getHolder();
        Player player = new Player(null);
        player.setDisplay(holder);
        player.open(wav(100).getPath()).awaitPrepared();
        // The wrapper records every surface handed to the engine. The latest entry must be the
        // holder's own surface, and setDisplay(null) must pass null through.
        assertSame(holder.getSurface(), player.surfaces.get(player.surfaces.size() - 1));

        player.setDisplay(null);
        assertNull(player.surfaces.get(player.surfaces.size() - 1));
    }

    @Test
    public void writesTheWavPcmToAnAudioTrackAndTheAudioFrameListener() throws Exception {
        File wav = wav(100);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        List<String> formats = Collections.synchronizedList(new ArrayList<String>());
        // AudioTrack writes may come from a player thread, so each write to the buffer holds its
        // lock.
        ShadowAudioTrack.OnAudioDataWrittenListener written = (audioTrack, data, format) -> {
            synchronized (track) {
                track.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(written);
        try {
            Player player = new Player(null);
            player.setOnAudioFrameListener((data, size, sampleRate, channels, dataWidth, ts) -> {
                frames.write(data, 0, size);
                formats.add(sampleRate + "/" + channels + "/" + dataWidth);
            });
            player.open(wav.getPath());
            player.start();
            player.await("completion");
        } finally {
            // The listener is static on the shadow, so it is removed even when the test fails, or
            // later tests would keep writing into this buffer.
            ShadowAudioTrack.removeAudioDataListener(written);
        }
        // The PCM is the file after its 44-byte header. Both the AudioTrack and the frame listener
        // must receive exactly these bytes, and the first frame must report 8000 Hz, 1 channel and
        // 16 bits.
        byte[] pcm = Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44, (int) wav.length());
        assertArrayEquals(pcm, track.toByteArray());
        assertArrayEquals(pcm, frames.toByteArray());
        assertEquals("8000/1/16", formats.get(0));
    }

    @Test
    public void handsFramesToTheVideoFrameListenerAndCapturesAnImage() throws Exception {
        AVOptions options = new AVOptions();
        // Frames reach the video listener only with this option set.
        options.setInteger("video-data-callback", 1);
        Player player = new Player(options);
        List<String> frames = Collections.synchronizedList(new ArrayList<String>());
        player.setOnVideoFrameListener((data, size, width, height, format, ts) ->
                frames.add(data[0] + ":" + size + ":" + width + "x" + height + ":" + format + ":" + ts));
        AtomicReference<byte[]> image = new AtomicReference<byte[]>();
        player.setOnImageCapturedListener(image::set);
        player.open(y4m(16, 8, 3).getPath());
        player.start();
        player.await("completion");
        // Each 16x8 frame is 192 bytes, 1.5 bytes per pixel. Its first byte equals the frame
        // index, and the timestamps step by 100 ms per frame.
        assertEquals(Arrays.asList("0:192:16x8:0:0", "1:192:16x8:0:100", "2:192:16x8:0:200"), frames);

        // A seek to 150 ms lands inside the frame that starts at 100 ms. The captured image is
        // therefore that frame, whose first byte is 1.
        player.seekTo(150);
        player.await("seek");
        player.captureImage(0);
        waitFor(() -> image.get() != null);
        assertEquals(192, image.get().length);
        assertEquals(1, image.get()[0]);
    }

    @Test
    public void settersReachTheEngine() throws Exception {
        Player player = new Player(null).open(wav(300).getPath());
        player.awaitPrepared();
        // Outside live streaming the play speed is accepted and stored unchanged. The
        // setVolume(-1f) call leaves the stored volume at 125, so the negative value does not
        // replace it.
        assertTrue(player.setPlaySpeed(0x20001));
        player.setLooping(true);
        player.setVolume(1.25f);
        player.setVolume(-1f);
        player.setVideoEnabled(false);
        player.setBufferingEnabled(true);

        assertEquals(0x20001, engineParam(player, 285212674));
        assertEquals(1, engineParam(player, 285213504));
        assertEquals(125, engineParam(player, 257));
        assertEquals(1, engineParam(player, 285212675));
        assertEquals(0, engineParam(player, 285212721));
    }

    @Test
    public void cachesReachTheEngineAndANegativeIoCacheSizeIsRefused() {
        Player player = new Player(null);
        ShadowLog.clear();
        player.addCache("/sdcard/a.mp4");
        player.delCache("/sdcard/a.mp4");
        player.addIOCache("http://127.0.0.1/a.mp4");
        player.setIOCacheSize(1024L);
        // A negative size is only logged as "Invalid size value"; no "set IOCache size" line
        // follows it.
        player.setIOCacheSize(-1L);

        assertEquals(Arrays.asList("add Cache: /sdcard/a.mp4", "del Cache: /sdcard/a.mp4",
                "add IOCache: http://127.0.0.1/a.mp4", "set IOCache size: 1024", "Invalid size value"), log());
    }

    @Test
    public void reportsStatisticsBitratesFpsAndBuffering() throws Exception {
        File wav = wav(300);
        Player audio = new Player(null).open(wav.getPath());
        audio.awaitPrepared();
        String stat = audio.getStatInfo();
        assertTrue(stat, stat.contains("source=" + wav.getPath()));
        // For a local file both byte counters in the stat string equal the file length.
        assertTrue(stat, stat.contains("a=" + wav.length()) && stat.contains("c=" + wav.length()));
        assertTrue(audio.events.contains("buffering 100"));
        assertTrue(audio.events.contains("info 20003"));
        // 8000 samples a second × 16 bits × 1 channel gives the expected 128000.
        assertEquals(128000, audio.getAudioBitrate());

        Player video = new Player(null).open(y4m(16, 8, 2).getPath());
        video.awaitPrepared();
        assertTrue(video.events.contains("info 20002"));
        assertEquals(10, video.getVideoFps());
    }

    @Test
    public void acquireWakeLockKeepsTheHeldStateOfTheLockItReplaces() {
        Player player = new Player(null);
        // A new lock starts unheld. It is acquired by hand here, so the next call must carry that
        // held state over.
        player.acquireWakeLock(app, PowerManager.PARTIAL_WAKE_LOCK);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertFalse(first.isHeld());
        first.acquire();

        // The replacement is a new lock: the old one is released and the new one acquired, because
        // the old one was held.
        player.acquireWakeLock(app, PowerManager.PARTIAL_WAKE_LOCK);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(first, second);
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());
    }

    @Test
    public void releaseDestroysAndLaterCallsGiveAnError() throws Exception {
        Player player = new Player(null).open(wav(300).getPath());
        player.awaitPrepared();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        player.release();
        assertEquals(PlayerState.DESTROYED, player.getState2());
        // Release unregisters the player's one broadcast receiver.
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());

        // A context with its own ContextImpl, as an Activity has on a device.
        Context own = app.createConfigurationContext(new Configuration());
        PLMediaPlayer onOwn = new PLMediaPlayer(own, null);
        // A player built on a context with its own ContextImpl registers no receiver under that
        // context.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(wrapper -> wrapper.context == own));
        onOwn.release();

        // After release, both start and a second release log "onError: -2008". Neither reaches the
        // events list, so no listener is called on a destroyed player.
        ShadowLog.clear();
        player.start();
        player.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Collections.frequency(log(), "onError: -2008"));
        assertFalse(player.events.contains("error -2008"));
    }

    @Test
    public void theFlagEventJoinsItsTwoHalvesIntoOne64BitValue() throws Exception {
        Player player = new Player(null);
        // postEventFromNative is invoked through reflection, the way native code would call it,
        // with a weak reference to the player.
        Method post = MediaPlayer.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<MediaPlayer>(player), 285212771, 2, 1, null);
        // The first int argument forms the low half and the second the high half: (1 << 32) + 2 =
        // 4294967298.
        assertEquals(BigInteger.ONE.shiftLeft(32).add(BigInteger.valueOf(2)), player.getFlagBits());
    }

    @Test
    public void aLiveStreamResumesAfterAPauseAndRefusesPlaySpeed() throws Exception {
        AVOptions options = new AVOptions();
        options.setInteger("live-streaming", 1);
        Player player = new Player(options).open(wav(300).getPath());
        player.awaitPrepared();
        player.start();
        // The parameter is -1 after the first start and 0 after a pause and start, so resuming a
        // live stream sets it. Play speed is refused for live streams and returns false.
        assertEquals(-1, engineParam(player, 285212709));
        player.pause();
        player.start();
        assertEquals(0, engineParam(player, 285212709));
        assertFalse(player.setPlaySpeed(0x20001));
    }
}

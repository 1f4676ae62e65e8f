package com.pili.pldroid.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;

import com.qiniu.qplayer.mediaEngine.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Tiny media files, a player that records what its listeners report, and waiting for the engine.
 */
public final class TestMedia {

    /** A mono 8 kHz 16-bit PCM WAV file of the given length. */
    public static File wav(int ms) throws IOException {
        int size = 8000 * 2 * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int i = 0; i < size; i++) {
            b.put((byte) i);
        }
        return write(".wav", b.array());
    }

    /** A 4:2:0 YUV4MPEG2 file at 10 fps whose frame i is filled with the byte i. */
    public static File y4m(int width, int height, int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("YUV4MPEG2 W" + width + " H" + height + " F10:1 Ip C420jpeg\n").getBytes());
        for (int i = 0; i < frames; i++) {
            out.write("FRAME\n".getBytes());
            byte[] frame = new byte[width * height * 3 / 2];
            java.util.Arrays.fill(frame, (byte) i);
            out.write(frame);
        }
        return write(".y4m", out.toByteArray());
    }

    public static File write(String suffix, byte[] bytes) throws IOException {
        File file = File.createTempFile("media", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Idles the main looper until the condition holds, for 5 s at the most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last int that the engine kept for a param, -1 for none. */
    public static int engineParam(MediaPlayer player, int id) throws Exception {
        Method getParam = MediaPlayer.class.getDeclaredMethod("getParam", int.class, int.class);
        getParam.setAccessible(true);
        return (Integer) getParam.invoke(player, id, 0);
    }

    /** A player, made as an app makes one, that records its listeners' reports and its surfaces. */
    public static class Player extends PLMediaPlayer {
        public final List<String> events = new ArrayList<String>();
        public final List<Surface> surfaces = new ArrayList<Surface>();

        public Player(AVOptions options) {
            super(RuntimeEnvironment.getApplication(), options);
            setOnPreparedListener(time -> events.add("prepared"));
            setOnInfoListener((what, extra) -> events.add("info " + what));
            setOnErrorListener(code -> events.add("error " + code));
            setOnCompletionListener(() -> events.add("completion"));
            setOnSeekCompleteListener(() -> events.add("seek"));
            setOnVideoSizeChangedListener((width, height) -> events.add("size " + width + "x" + height));
            setOnBufferingUpdateListener(percent -> events.add("buffering " + percent));
        }

        @Override
        public void setSurface(Surface surface) {
            surfaces.add(surface);
            super.setSurface(surface);
        }

        public Player open(String source) {
            setDataSource(source, null);
            prepareAsync();
            return this;
        }

        public void await(String event) {
            waitFor(() -> events.contains(event));
        }
    }
}

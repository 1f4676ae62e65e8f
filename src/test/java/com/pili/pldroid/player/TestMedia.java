/*
 * Test helpers shared across the player tests. Two builders write tiny WAV and Y4M files to
 * temporary files. waitFor keeps idling Robolectric's main looper, where the engine's callbacks
 * are delivered, until a condition holds or 5 s pass. Server serves fixed bytes over loopback
 * HTTP, held back by a latch. Player records every listener event and surface in order, and also
 * tracks each instance made, so that releaseAll can stop them between tests.
 */
package com.pili.pldroid.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;

import com.qiniu.qplayer.mediaEngine.MediaPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Tiny media files, a player that records what its listeners report, and waiting for the engine.
 */
public final class TestMedia {

    /** A mono 8 kHz 16-bit PCM WAV file of the given length. */
    public static File wav(int ms) throws IOException {
        // The data size is 8000 samples per second times 2 bytes times ms/1000, so 100 ms gives
        // 1600 bytes. The int product overflows for ms above 134217.
        int size = 8000 * 2 * ms / 1000;
        // A 44-byte header comes before the samples.
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8. The fmt chunk has 16 bytes: PCM format 1, 1
        // channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits, then the data chunk's size.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int i = 0; i < size; i++) {
            // The samples are a byte ramp that wraps every 256 bytes.
            b.put((byte) i);
        }
        return write(".wav", b.array());
    }

    /** A 4:2:0 YUV4MPEG2 file at 10 fps whose frame i is filled with the byte i. */
    public static File y4m(int width, int height, int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Sets width and height, F10:1 for 10 fps, Ip for progressive frames, and C420jpeg chroma.
        out.write(("YUV4MPEG2 W" + width + " H" + height + " F10:1 Ip C420jpeg\n").getBytes());
        for (int i = 0; i < frames; i++) {
            out.write("FRAME\n".getBytes());
            // A 4:2:0 frame is a full-size Y plane plus two quarter-size planes, so 16x8 gives
            // 128+32+32=192 bytes.
            byte[] frame = new byte[width * height * 3 / 2];
            // The fill byte wraps after frame 255.
            java.util.Arrays.fill(frame, (byte) i);
            out.write(frame);
        }
        return write(".y4m", out.toByteArray());
    }

    public static File write(String suffix, byte[] bytes) throws IOException {
        File file = File.createTempFile("media", suffix);
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Idles the main looper until the condition holds, for 5 s at the most. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is measured in wall-clock time from the first call.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the callbacks posted to the main thread, and that is where Player's
            // listeners add their events.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test, not just the wait.
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a condition that becomes true at the deadline still
        // passes.
        assertTrue(condition.getAsBoolean());
    }

    /** The last int that the engine kept for a param, -1 for none. */
    public static int engineParam(MediaPlayer player, int id) throws Exception {
        Method getParam = MediaPlayer.class.getDeclaredMethod("getParam", int.class, int.class);
        getParam.setAccessible(true);
        // The second argument is always 0, and the result is unboxed from the Integer that invoke
        // returns.
        return (Integer) getParam.invoke(player, id, 0);
    }

    /**
     * An http server on 127.0.0.1 that answers each GET with the bytes once the gate is opened, so
     * that a player stays PREPARING until then. It keeps each request's X-Token header.
     */
    public static class Server implements AutoCloseable {
        public final CountDownLatch gate = new CountDownLatch(1);
        public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
        public final String url;
        private final HttpServer server;

        public Server(byte[] bytes) throws IOException {
            // Port 0 lets the system pick a free port, and backlog 0 takes the server's default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The "/" context answers every path, not only /media.
            server.createContext("/", exchange -> {
                // Records null when a request has no X-Token header. The list is synchronized
                // because the handler runs on the server's threads.
                tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
                try {
                    // Waits at most 5 s, then answers even if the gate was never opened.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still sends the response.
                    Thread.currentThread().interrupt();
                }
                // Sends the exact content length before the body.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            // Built from the bound port, so each Server gets its own URL.
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media";
        }

        @Override
        public void close() {
            // Zero means the server stops without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    /** A player, made as an app makes one, that records its listeners' reports and its surfaces. */
    public static class Player extends PLMediaPlayer {
        /**
         * Static, so it gathers the players of every test until releaseAll clears it.
         */
        private static final List<Player> made = new ArrayList<Player>();
        public final List<String> events = new ArrayList<String>();
        public final List<Surface> surfaces = new ArrayList<Surface>();

        public Player(AVOptions options) {
            super(RuntimeEnvironment.getApplication(), options);
            made.add(this);
            // Each listener adds a short text, in the order the callbacks arrive, for await to
            // search.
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
            // Records every surface, a null included, before passing it on, so a test can check
            // the last one.
            surfaces.add(surface);
            super.setSurface(surface);
        }

        public Player open(String source) {
            setDataSource(source, null);
            // Returns at once, and "prepared" shows up in events later, after the looper is idled.
            prepareAsync();
            return this;
        }

        public void await(String event) {
            // Matches the event anywhere in the list, so an earlier occurrence already counts.
            waitFor(() -> events.contains(event));
        }

        /** Waits for onPrepared, and a little longer: the engine's thread replays the queued calls after posting it. */
        public void awaitPrepared() throws InterruptedException {
            await("prepared");
            Thread.sleep(20);
        }

        /** Releases every player made so far, so that none plays on into the next test. */
        public static void releaseAll() {
            for (Player player : made) {
                // Skips players already destroyed, so release runs at most once on each.
                if (player.getState2() != PlayerState.DESTROYED) {
                    player.release();
                }
            }
            // Clears the list so the next test starts with none tracked.
            made.clear();
        }
    }
}

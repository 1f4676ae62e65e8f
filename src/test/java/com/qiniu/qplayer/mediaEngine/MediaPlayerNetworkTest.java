/*
 * Exercises the player against network sources inside Robolectric: HTTP playback with request
 * headers and query strings, repeated opens of an unreachable address, rebuilding the engine after
 * a hardware decode failure, and connectivity broadcasts. Each test drives a TestMedia.Player,
 * which records engine callbacks as strings in its events list, and a TestMedia.Server whose gate
 * latch decides when it answers requests. Every Player is released after each test so engines and
 * receivers do not carry over.
 */
package com.qiniu.qplayer.mediaEngine;

import static com.pili.pldroid.player.TestMedia.engineParam;
import static com.pili.pldroid.player.TestMedia.waitFor;
import static com.pili.pldroid.player.TestMedia.wav;
import static com.pili.pldroid.player.TestMedia.y4m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.TestMedia.Player;
import com.pili.pldroid.player.TestMedia.Server;
import com.pili.pldroid.player.common.Util;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNetworkTest {

    /**
     * Releasing every Player keeps native engines and registered broadcast receivers from one test
     * out of the next.
     */
    @After
    public void releasePlayers() {
        Player.releaseAll();
    }

    @Test
    public void playsAnHttpSourceFetchedWithItsHeaders() throws Exception {
        // The gate is opened before any request, so the fetch is answered at once.
        try (Server server = new Server(Files.readAllBytes(wav(200).toPath()))) {
            server.gate.countDown();
            Player player = new Player(null);
            // The header value is later found in server.tokens and the query string in the stat
            // info, so both must reach the request.
            player.setDataSource(server.url + "?user=1", Collections.singletonMap("X-Token", "abc"));
            player.prepareAsync();
            player.start();
            player.await("completion");

            // A single token means the source was fetched exactly once, with no retry.
            assertEquals(Collections.singletonList("abc"), server.tokens);
            String stat = player.getStatInfo();
            assertTrue(stat, stat.contains("server=127.0.0.1") && stat.contains("query=user=1"));
            assertTrue(player.events.contains("info 200"));
        }
    }

    @Test
    public void reopensAnUnreachableSourceOpenRetryTimesBeforeTheErrorStands() throws Exception {
        // Binding port 0 gets a free loopback port, and closing the socket at once leaves nothing
        // listening on it when the player connects.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        AVOptions options = new AVOptions();
        // With two retries the open runs three times: the first attempt plus two more, giving
        // three "error -2" events and three "nativeOpen: 0" log lines.
        options.setInteger("open-retry-times", 2);
        Player player = new Player(options);
        ShadowLog.clear();
        player.open("http://127.0.0.1:" + port + "/tone.wav");

        waitFor(() -> Collections.frequency(player.events, "error -2") == 3);
        assertEquals(PlayerState.ERROR, player.getState2());
        // Waiting and then draining the main looper gives any further queued retry time to run, so
        // the counts below prove there is no fourth attempt.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowLog.getLogsForTag("QPlayer").stream().filter(item -> item.msg.equals("nativeOpen: 0")).count());
        assertEquals(3, Collections.frequency(player.events, "error -2"));
    }

    @Test
    public void aHardwareDecodeFailureRebuildsTheEngineWithoutItAndPreparesAgain() throws Exception {
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 1);
        options.setInteger("timeout", 7000);
        // start is queued before the gate opens, so the whole prepare, failure and rebuild happen
        // with playback already requested.
        try (Server server = new Server(Files.readAllBytes(y4m(16, 8, 2).toPath()))) {
            Player player = new Player(options);
            player.setDataSource(server.url, Collections.singletonMap("X-Token", "abc"));
            player.prepareAsync();
            player.start();
            server.gate.countDown();
            player.await("completion");

            // Two tokens mean the source was fetched twice, once by the first engine and once by
            // the rebuilt one. The timeout of 7000 read back afterwards shows the options were
            // applied again to the new engine.
            assertEquals(Arrays.asList("abc", "abc"), server.tokens);
            assertEquals(7000, engineParam(player, 285213184));
            assertTrue(player.events.contains("prepared"));
            assertTrue(player.events.contains("size 16x8"));
            assertFalse(player.events.toString(), player.events.stream().anyMatch(event -> event.startsWith("error")));
        }
    }

    @Test
    public void aConnectivityBroadcastWithANewNetworkReReportsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Player player = new Player(null);
        // The first broadcast carries the same network info that Util reports for the device, so
        // it is not new and the parameter stays at -1.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra("extraInfo", Util.getPhoneInfo(app)[0]));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, engineParam(player, 536870912));

        // A different extraInfo counts as a network change, which sets both parameters to 0.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("extraInfo", "other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, engineParam(player, 536870912));
        assertEquals(0, engineParam(player, 536870917));
    }
}

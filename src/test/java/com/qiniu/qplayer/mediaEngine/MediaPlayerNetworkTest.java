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
import com.pili.pldroid.player.common.Util;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNetworkTest {

    @Test
    public void playsAnHttpSourceFetchedWithItsHeaders() throws Exception {
        byte[] wav = Files.readAllBytes(wav(200).toPath());
        List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> {
            tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.start();
        try {
            Player player = new Player(null);
            player.setDataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav?user=1",
                    Collections.singletonMap("X-Token", "abc"));
            player.prepareAsync();
            player.start();
            player.await("completion");

            assertEquals(Collections.singletonList("abc"), tokens);
            String stat = player.getStatInfo();
            assertTrue(stat, stat.contains("server=127.0.0.1") && stat.contains("query=user=1"));
            assertTrue(player.events.contains("info 200"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void reopensAnUnreachableSourceOpenRetryTimesBeforeTheErrorStands() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        AVOptions options = new AVOptions();
        options.setInteger("open-retry-times", 2);
        Player player = new Player(options);
        ShadowLog.clear();
        player.open("http://127.0.0.1:" + port + "/tone.wav");

        waitFor(() -> Collections.frequency(player.events, "error -2") == 3);
        assertEquals(PlayerState.ERROR, player.getState2());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowLog.getLogsForTag("QPlayer").stream().filter(item -> item.msg.equals("nativeOpen: 0")).count());
        assertEquals(3, Collections.frequency(player.events, "error -2"));
    }

    @Test
    public void aHardwareDecodeFailureRebuildsTheEngineWithoutItAndPreparesAgain() throws Exception {
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 1);
        Player player = new Player(options).open(y4m(16, 8, 2).getPath());
        player.start();
        player.await("completion");

        assertTrue(player.events.contains("prepared"));
        assertTrue(player.events.contains("size 16x8"));
        assertFalse(player.events.toString(), player.events.stream().anyMatch(event -> event.startsWith("error")));
    }

    @Test
    public void aConnectivityBroadcastWithANewNetworkReReportsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Player player = new Player(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra("extraInfo", Util.getPhoneInfo(app)[0]));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, engineParam(player, 536870912));

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("extraInfo", "other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, engineParam(player, 536870912));
        assertEquals(0, engineParam(player, 536870917));
    }
}

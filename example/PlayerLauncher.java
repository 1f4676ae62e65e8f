/*
 * Runs the example end to end on the JVM. It builds and sets up the activity with a VIEW intent
 * for the media, finds the video view as the content's first child, and feeds it a SurfaceTexture
 * by hand. Then it alternates idling the main looper, where the player's callbacks are delivered,
 * with printing any new log lines. It stops at the first completion or error line and tears the
 * activity down.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part: starts PlayerActivity under Robolectric with the media given as -Dmedia=..., hands
 * its TextureView a SurfaceTexture, runs the main looper until completion or error, and prints the log.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void play() throws Exception {
        String media = System.getProperty("media", "");
        // With no -Dmedia the property defaults to "", so the run fails at once instead of
        // preparing an empty source.
        if (media.isEmpty()) {
            throw new IllegalArgumentException("give the media to play: -Dmedia=<a .wav or .y4m file, or an http URL>");
        }
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(media))).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The activity's setContentView put the PLVideoTextureView in as the only child of
        // android.R.id.content.
        PLVideoTextureView videoView = (PLVideoTextureView) content.getChildAt(0);
        // Calling the view's own listener makes it create its surface and pass it to the player,
        // just as a real TextureView would on becoming available.
        videoView.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);

        // Counts the log entries already printed, so each loop pass prints only the entries that
        // are new.
        int printed = 0;
        boolean ended = false;
        while (!ended) {
            // Runs the callbacks that the engine posted to the main thread, and those write the
            // log entries read below.
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(PlayerActivity.TAG);
            for (; printed < log.size(); printed++) {
                String message = log.get(printed).msg;
                System.out.println(message);
                // The test matches the activity's exact messages: "completion" by equality, and
                // any "error <code>" by prefix.
                ended |= message.equals("completion") || message.startsWith("error");
            }
            // Gives the engine's own thread time to make progress between idles.
            Thread.sleep(10);
        }
        // Drives the lifecycle through onDestroy, which releases the player.
        controller.pause().stop().destroy();
    }
}

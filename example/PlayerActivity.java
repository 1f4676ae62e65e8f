/*
 * Builds the whole screen from one PLVideoTextureView and one PLMediaPlayer, then lets the
 * player's callbacks drive the rest. onCreate creates the view, makes the player with its options,
 * registers logging listeners, and joins the player to the view. It then sets the source and
 * starts an asynchronous prepare. Playback begins only inside the prepared callback, and onDestroy
 * releases the player.
 */
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;

/**
 * Plays the file or URL it is started with (the Intent's data) in a PLVideoTextureView, and logs
 * what the player's listeners report.
 */
public class PlayerActivity extends Activity {

    /**
     * Package-visible so that PlayerLauncher can pick this activity's entries out of the captured
     * log by tag.
     */
    static final String TAG = "PlayerActivity";

    private PLMediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLVideoTextureView videoView = new PLVideoTextureView(this);
        setContentView(videoView);

        AVOptions options = new AVOptions();
        // The value is stored in AVOptions under the "timeout" key, and the engine reads it when
        // the player is created.
        options.setInteger("timeout", 10000);
        player = new PLMediaPlayer(this, options);
        player.setOnPreparedListener(preparedTime -> {
            // The view takes the video size listener; the size is known once prepared.
            Log.i(TAG, "prepared in " + preparedTime + " ms, video size "
                    + player.getVideoWidth() + "x" + player.getVideoHeight() + ", duration " + player.getDuration() + " ms");
            player.start();
        });
        player.setOnInfoListener((what, extra) -> Log.i(TAG, "info " + what + ", " + extra));
        player.setOnCompletionListener(() -> Log.i(TAG, "completion"));
        player.setOnErrorListener(errorCode -> Log.i(TAG, "error " + errorCode));
        // The view must be joined before prepare, so that it has registered its size listener and
        // can hand over its surface.
        videoView.setMediaPlayer(player);

        player.setDataSource(getIntent().getDataString(), null);
        // Returns at once, and start() is called only from the prepared listener above.
        player.prepareAsync();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy(), so the engine stops while the activity still exists.
        player.release();
        super.onDestroy();
    }
}

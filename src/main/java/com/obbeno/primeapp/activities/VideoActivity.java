package com.obbeno.primeapp.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.nexstreaming.nexplayerengine.NexPlayer;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;

import unnamed.AnalyticsTracker;
import unnamed.DebugLog;
import unnamed.DownloadManager;
import unnamed.TrackingConstants;
import unnamed.WebServerThread;

/**
 * Plays downloaded clips: one path in "video_url", or with "multiple_videos" the list of paths
 * from "current_index" on, in order. The player reads each clip's rewritten playlist, media and
 * key from the local web server on 127.0.0.1:8953, which runs while this screen exists.
 */
public class VideoActivity extends BaseActivity implements NexPlayer.Listener {
    private static final String TAG = VideoActivity.class.getSimpleName();
    private static final int PORT = 8953;

    private ServerSocket serverSocket;
    private NexPlayer player;
    private ArrayList<String> paths = new ArrayList<String>();
    private ArrayList<Clip> clips;
    private int index;
    private TextView titleView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("lock_landscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.activity_video);
        titleView = (TextView) findViewById(R.id.video_title);
        statusView = (TextView) findViewById(R.id.video_status);

        if (getIntent().getBooleanExtra("multiple_videos", false)) {
            paths = getIntent().getStringArrayListExtra("video_url");
            clips = (ArrayList<Clip>) getIntent().getSerializableExtra("clip_list");
            index = getIntent().getIntExtra("current_index", 0);
        } else {
            paths.add(getIntent().getStringExtra("video_url"));
        }
        try {
            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.FULL_PLAYER, getIntent().getStringExtra("pageid"),
                    VideoNewActivity.trigger(getIntent().getExtras()), null, ((Clip) getIntent().getSerializableExtra("clip")).getId(),
                    -1, 0, 0, VideoNewActivity.searchKey(getIntent().getExtras()));
        } catch (Exception e) {
        }
        try {
            startLocalServer();
        } catch (IOException e) {
            DebugLog.logWarningTagWithError(TAG, "local server failed", e);
            statusView.setText("Unable to play: " + e.getMessage());
            return;
        }
        player = new NexPlayer();
        player.setListener(this);
        playCurrent();
    }

    /** Accepts loopback connections, each served by its own WebServerThread from the download directory. */
    private void startLocalServer() throws IOException {
        final File root = new File(DownloadManager.getInstance().getClipStore().getDownloadDir()).getCanonicalFile();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        final ServerSocket listening = serverSocket;
        new Thread("local-web-server") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = listening.accept();
                        new WebServerThread(socket, root).start();
                    }
                } catch (IOException e) {
                    DebugLog.logInfo("local web server stopped: " + e);
                }
            }
        }.start();
    }

    /** The clip's playlist as the local server names it: {@code <clipId>.3gp} -> {@code <clipId>.m3u8}. */
    private void playCurrent() {
        String path = paths.get(index);
        String name = new File(path).getName();
        String title = getIntent().getStringExtra("clip_title");
        if (clips != null && index < clips.size()) {
            title = clips.get(index).getTitle();
        }
        try {
            titleView.setText(URLDecoder.decode("" + title, "UTF-8"));
        } catch (Exception e) {
            titleView.setText(title);
        }
        statusView.setText("Playing");
        // played: no longer new on its My Videos tile
        getSharedPreferences("unwatched_videos_count", MODE_PRIVATE).edit().remove(name.substring(0, name.length() - 4)).commit();
        player.open("http://localhost:" + PORT + "/" + name.substring(0, name.length() - 3) + "m3u8");
    }

    @Override
    public void onPosition(NexPlayer p, int positionMs) {
        statusView.setText("Playing " + (positionMs / 1000) + " s");
    }

    @Override
    public void onCompletion(NexPlayer p) {
        if (index + 1 < paths.size()) {
            index++;
            playCurrent();
        } else {
            statusView.setText("Finished");
            finish();
        }
    }

    @Override
    public void onError(NexPlayer p, String error) {
        DebugLog.logWarningTag(TAG, "playback failed: " + error);
        statusView.setText("Unable to play: " + error);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.stop();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        super.onDestroy();
    }
}

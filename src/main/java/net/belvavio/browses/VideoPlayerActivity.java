/*
 * Full-screen player for a video URI passed in the launching Intent, with optional request headers
 * from its "headers" extra. onCreate wires the buttons and the VideoView. The prepared listener
 * then sets size and orientation, records the duration, starts playback and starts a progress
 * poller. While the activity is resumed, three background loops push the play position, battery
 * level and clock time to main-thread Handlers that update the seek bar and the VideoControls
 * helper. The loops stop once running turns false and their threads are interrupted in onStop or
 * onDestroy. Picture-in-picture is offered on Android O and later.
 */
package net.belvavio.browses;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.FileNameBuilder;
import net.belvavio.browses.utils.BrowserViewUtils;

public class VideoPlayerActivity extends Activity {
    /**
     * HH:mm gives 24-hour hours and minutes for the clock overlay.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private RelativeLayout container, fullContent;
    private ProgressBar progressBar;
    private TextView currentTime, totalTime;
    private LinearLayout control;
    private VideoView videoView;
    /**
     * duration is in milliseconds as reported by the MediaPlayer; position is the last polled
     * playback point, used to resume after a stop.
     */
    private int duration = 0, position;
    private ImageView sizeButton, fitButton, pipButton, repeat, playStop, lockButton;
    /**
     * running gates all three loops; playing records whether the user left the video playing so
     * onResume restarts it only then; wideMode picks landscape or portrait at prepare.
     */
    private boolean running = true, repeatOn = false, wideMode, fitFull = false, playing = true;
    private SeekBar seekBar;
    private Date now;
    private BrowserUtils settings;
    private VideoControls controls;
    /**
     * Threads currently running the shared Runnables, kept so they can be interrupted.
     */
    private Thread progressWorker, batteryWorker, clockWorker;

    public VideoPlayerActivity() {
        BrowserViewUtils.applyLocale(this);
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            // The spinner is dropped after first prepare; a later prepare finds it null.
            progressBar = null;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            // Wide mode fills the height and lets the width follow the video in landscape;
            // otherwise the width fills in portrait. The fit button is shown only in the landscape
            // case.
            if (wideMode){
                fitButton.setVisibility(View.VISIBLE);
                params.width = WRAP_CONTENT;
                params.height = MATCH_PARENT;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                fitButton.setVisibility(View.GONE);
                params.width = MATCH_PARENT;
                params.height = WRAP_CONTENT;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            videoView.setLayoutParams(params);
            // getDuration is in milliseconds, while the labels and seek progress use whole
            // seconds; for example, 95500 ms becomes 95.
            duration = mp.getDuration();
            totalTime.setText(settings.formatDuration(duration / 1000));
            controls.setSeekProgress(duration / 1000, 0);
            mp.start();
            // Wraps the shared Runnable in a fresh Thread, so progressThread itself is never
            // started; the running wrapper is kept so it can be interrupted.
            progressWorker = new Thread(progressThread);
            progressWorker.start();
        }
    };

    /**
     * Picture-in-picture state can only be queried from Android O; earlier versions report false.
     */
    private boolean isPipActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isInPictureInPictureMode();
        }
        return false;
    }

    /**
     * Does nothing on devices without the picture-in-picture feature.
     */
    private void enterPip() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            PictureInPictureParams params = new PictureInPictureParams.Builder().build();
            enterPictureInPictureMode(params);
        }
    }

    private void hideSystemUi() {
        Window w = getWindow();
        // Hides the navigation and status bars in sticky immersive mode, so a swipe shows them
        // only briefly without leaving full screen.
        w.getDecorView().setSystemUiVisibility(w.getDecorView().getVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        w.setNavigationBarColor(getResources().getColor(R.color.videoColor));
        // This second call replaces the first, leaving the navigation bar transparent.
        w.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the layout inflated next.
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        settings = new BrowserUtils(this);
        progressBar = findViewById(R.id.progressBar);
        fullContent = findViewById(R.id.fullContent);
        container = findViewById(R.id.container);
        control = findViewById(R.id.control);
        videoView = findViewById(R.id.videoView);
        sizeButton = findViewById(R.id.size);
        fitButton = findViewById(R.id.fit);
        pipButton = findViewById(R.id.pip);
        currentTime = findViewById(R.id.currentTime);
        totalTime = findViewById(R.id.totalTime);
        seekBar = findViewById(R.id.seekBar);
        playStop = findViewById(R.id.playStop);
        repeat = findViewById(R.id.repeat);
        lockButton = findViewById(R.id.videoLock);
        // Defaults to wide (landscape) when the setting has not been stored.
        wideMode = settings.getBoolean("videoWidth", true);
        controls = new VideoControls(this, settings, playStop);
        if (MainActivity.customTypeface != null){
            BrowserViewUtils.applyTypeface(container, MainActivity.customTypeface);
        }
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controls.showControls();
            }
        });
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between landscape with full height and portrait with full width, judged
                // by the requested orientation rather than the current display.
                RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
                    fitButton.setVisibility(View.GONE);
                    temp.width = MATCH_PARENT;
                    temp.height = WRAP_CONTENT;
                    temp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    fitButton.setVisibility(View.VISIBLE);
                    temp.width = WRAP_CONTENT;
                    temp.height = MATCH_PARENT;
                    temp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                // The fit button is visible only in the landscape branch, so its visibility stores
                // the chosen mode for the next prepare.
                settings.putBoolean("videoWidth", (fitButton.getVisibility() == View.VISIBLE));
                fitButton.setImageResource(R.drawable.player_fit);
                // The fresh params carry none of the fill-all rules, so the fit toggle is reset to
                // match.
                fitFull = false;
                videoView.setLayoutParams(temp);
            }
        });
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controls.showControls();
                RelativeLayout.LayoutParams temp;
                // The first press stretches the view to all four parent edges; the next press
                // restores wrap width and full height, centered.
                if (!fitFull) {
                    fitFull = true;
                    temp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                    temp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    temp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    temp.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
                    temp.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
                    temp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                    temp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                    fitButton.setImageResource(R.drawable.player_fit2);
                } else {
                    fitFull = false;
                    temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    temp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    fitButton.setImageResource(R.drawable.player_fit);
                }
                videoView.setLayoutParams(temp);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pipButton.setVisibility(View.VISIBLE);
            pipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterPip();
                }
            });
        }
        // Opaque black at the bottom fading to transparent at the top behind the controls, drawn
        // at alpha 230 of 255.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
                Color.parseColor("#FF000000"), Color.parseColor("#00FFFFFF")});
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setAlpha(230);
        container.setBackground(gradient);

        Intent intent = getIntent();
        // Without a data URI nothing is played, and the listeners below are never set.
        if (intent == null || intent.getData() == null ) return;
        Uri data = intent.getData();
        String m = intent.getType();
        Map<String, String> headers = (Map<String, String>) intent.getSerializableExtra( "headers" );
        // The string handed to controls.setup is built from the URI and the MIME type and then
        // passed through decodeUrl.
        String url = BrowserFragment.decodeUrl(FileNameBuilder.buildFileName(data.toString(), null, m));
        controls.setControlsView(control);
        controls.setLockView(lockButton);
        controls.setup(url, fullContent, videoView);
        videoView.setOnPreparedListener(preparedListener);
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controls.showControls();
                if (repeatOn) {
                    repeatOn = false;
                    repeat.setImageResource(R.drawable.repeat_0);
                } else {
                    repeatOn = true;
                    repeat.setImageResource(R.drawable.repeat_1);
                }
            }
        });
        seekBar.setPadding(0, 0, 0, 0);
        settings.setThumbPreview(seekBar, R.drawable.thum, 16);
        // Seeks on press and drag by mapping the touch x to the same fraction of the duration: on
        // a 400 px bar at x = 100 with a 200000 ms video, current = 0.25 * 200000 = 50000 ms.
        // Returning false lets the SeekBar still move its thumb.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()&MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        controls.showControls();
                        int current = (int) ((event.getX() / view.getWidth()) * videoView.getDuration());
                        videoView.seekTo(current);
                        break;
                }
                return false;
            }
        });
        playStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controls.showControls();
                // Branches on the player's real state, not the playing flag, then updates the flag
                // for onResume.
                if (videoView.isPlaying()) {
                    playing = false;
                    playStop.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                } else {
                    playing = true;
                    playStop.setBackgroundResource(R.drawable.stop);
                    videoView.start();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With repeat on, playback restarts from 0; otherwise the activity closes when the
                // video ends.
                if (repeatOn) {
                    playing = true;
                    videoView.seekTo(0);
                    videoView.start();
                } else {
                    finish();
                }
            }
        });
        // Set after the listeners, so preparing this URI reaches preparedListener.
        videoView.setVideoURI(data, headers);
    }

    @Override
    protected void onDestroy() {
        // running is cleared before the interrupts, so each loop exits once its sleep is cut
        // short.
        running = false;
        if (progressWorker != null) progressWorker.interrupt();
        if (batteryWorker != null) batteryWorker.interrupt();
        if (clockWorker != null) clockWorker.interrupt();
        super.onDestroy();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The small window shows no controls.
        if (isInPictureInPictureMode) controls.hideControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes at the saved position when returning while still in picture-in-picture, a case
        // that onResume skips.
        if (isPipActive()) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        running = true;
        // New wrapper Threads are made on each resume because a Thread object can be started only
        // once.
        progressWorker = new Thread(progressThread);
        progressWorker.start();
        batteryWorker = new Thread(batteryThread);
        batteryWorker.start();
        clockWorker = new Thread(clockThread);
        clockWorker.start();
        // Restarts at the last polled position only if the user had not paused; in
        // picture-in-picture, playback is left to onRestart.
        if (playing && !videoView.isPlaying() && !isPipActive()) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onStop() {
        // Playback pauses before the loops stop; position keeps the point the poller last
        // recorded, which onResume seeks back to.
        videoView.pause();
        super.onStop();
        running = false;
        if (progressWorker != null) progressWorker.interrupt();
        if (batteryWorker != null) batteryWorker.interrupt();
        if (clockWorker != null) clockWorker.interrupt();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving with Home switches to picture-in-picture on Android O and later.
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPip();
        }
    }

    // Maps the battery charge to an icon level from 0 to 6
    private static int batteryLevel(Context c) {
        // Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, so no
        // receiver stays registered.
        Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float batteryLevel = (float) i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = (int) (100 * batteryLevel);
        // Below 5 % gives 0 and 5 to 15 % gives 1; above that, the fraction is multiplied by 6 and
        // truncated, so level 50 of scale 100 gives 3 and a full charge gives 6.
        if (level < 5) {
            return 0;
        } else if (level <= 15) {
            return 1;
        }
        return (int) (6 * batteryLevel);
    }

    /**
     * Polls every 500 ms while the video plays, posting the percentage as what and the position
     * text as obj to progressHandler; setSeekProgress is called from this background thread.
     */
    private final Thread progressThread = new Thread(new Runnable() {
        @Override
        public void run() {
            running = true;
            while (true) {
                if (videoView.isPlaying()) {
                    position = videoView.getCurrentPosition();
                    // For example, 30000 ms of 120000 ms gives 25.
                    int percent = (int) (((double) position / duration) * 100);
                    String current = settings.formatDuration(position / 1000);
                    controls.setSeekProgress(duration / 1000, position / 1000);
                    progressHandler.obtainMessage(percent, current).sendToTarget();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) { }
                // While duration is still 0 before prepare, any non-negative position meets this
                // check, so that pass ends after one sleep and onPrepared starts another.
                if (!running || videoView.getCurrentPosition() >= duration) break;
            }
        }
    });

    /**
     * Created during construction, so it uses the constructing thread's Looper and updates the
     * views there; what is the seek-bar percentage.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            currentTime.setText((String) msg.obj);
            seekBar.setProgress(msg.what);
        }
    };

    /**
     * Posts the formatted time every 5 s; now is overwritten on each pass.
     */
    private final Thread clockThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                now = new Date();
                String str = timeFormat.format(now);
                clockHandler.obtainMessage(0, str).sendToTarget();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                if (!running) break;
            }
        }
    });

    /**
     * Reads the battery once a minute and posts the 0 to 6 level as what.
     */
    private final Thread batteryThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                int level = batteryLevel(VideoPlayerActivity.this);
                batteryHandler.sendEmptyMessage(level);
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
                if (!running) break;
            }
        }
    });

    private final Handler batteryHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            controls.setBatteryLevel(msg.what);
        }
    };

    private final Handler clockHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            controls.setTimeText((String) msg.obj);
        }
    };

}

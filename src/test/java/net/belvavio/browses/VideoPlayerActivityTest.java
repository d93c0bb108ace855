/*
 * Tests the video player activity on a file URI it is given in the intent, using Robolectric's
 * media and video view shadows. play() starts the activity, registers a 60 s duration for the
 * file's name and hands a prepared MediaPlayer to the VideoView's prepared listener, standing in
 * for the framework. The tests then press the player's buttons and fire its completion listener,
 * checking video state, orientation, stored preferences and control visibility. The controller
 * field lets each test drive the activity's lifecycle and destroy it at the end.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import net.belvavio.browses.utils.BrowserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The native player as the Locker opens a downloaded video. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private Context app;
    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit() stores the setting synchronously before the activity is built.
        app.getSharedPreferences("value", Context.MODE_PRIVATE).edit().putBoolean("autocompleteSwitch", false).commit();
    }

    private VideoPlayerActivity play(String name) throws Exception {
        // The file need not exist; the shadows play nothing, and the test only checks that the
        // VideoView received this URI.
        Intent intent = new Intent(app, VideoPlayerActivity.class)
                .setDataAndType(Uri.fromFile(new File(app.getExternalFilesDir(null), name)), "video/mp4");
        // setup() runs create, start and resume, so the activity has registered its VideoView
        // listeners before they are read.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        // the media framework reports the 60 s video ready
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(name);
        player.prepare();
        // Calls the activity's own prepared listener with the prepared player, so it reads the 60
        // s duration from it.
        shadowOf(video(activity)).getOnPreparedListener().onPrepared(player);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static VideoView video(VideoPlayerActivity activity) {
        return activity.findViewById(R.id.videoView);
    }

    /**
     * Only visible TextViews count, so hidden labels with the same text do not match.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void playsTheVideoWithItsControls() throws Exception {
        VideoPlayerActivity activity = play("clip.mp4");
        ShadowVideoView video = shadowOf(video(activity));
        // Reads the VideoView's private URI field by reflection to confirm the activity passed on
        // the intent's data.
        assertTrue(String.valueOf((Object) ReflectionHelpers.getField(video(activity), "mUri")).endsWith("/clip.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        View decor = activity.getWindow().getDecorView();
        assertTrue("title", showsText(decor, "clip.mp4"));
        // The total time label shows the 60 s duration in the app's own format.
        assertEquals(new BrowserUtils(activity).formatDuration(60), ((TextView) activity.findViewById(R.id.totalTime)).getText().toString());
        // wide mode is the default: landscape with the fit button
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fit).getVisibility());

        activity.findViewById(R.id.playStop).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        activity.findViewById(R.id.playStop).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // the size button turns to portrait and the choice is kept for the next video
        activity.findViewById(R.id.size).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The stored value is read with a default of true, so false proves the portrait choice was
        // written.
        assertFalse(new BrowserUtils(app).getBoolean("videoWidth", true));

        // locked, a tap shows only the lock button
        View controls = activity.findViewById(R.id.control);
        activity.findViewById(R.id.videoLock).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        // A tap on the container while locked keeps the controls hidden.
        activity.findViewById(R.id.container).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoLock).getVisibility());
        activity.findViewById(R.id.videoLock).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // the controls hide by themselves
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, controls.getVisibility());

        // leaving and coming back prepares the video again
        controller.pause().stop().restart().start().resume();
        MediaPlayer again = new MediaPlayer();
        again.setDataSource("clip.mp4");
        again.prepare();
        video.getOnPreparedListener().onPrepared(again);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // without repeat the end of the video closes the player
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void repeatPlaysAgainFromTheStart() throws Exception {
        VideoPlayerActivity activity = play("loop.mp4");
        ShadowVideoView video = shadowOf(video(activity));
        activity.findViewById(R.id.repeat).performClick();
        // Pausing first means a START state after completion can only come from the repeat
        // restarting the video.
        video(activity).pause();
        video.getOnCompletionListener().onCompletion(null);
        assertFalse(activity.isFinishing());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        controller.pause().stop().destroy();
    }
}

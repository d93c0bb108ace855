package net.belvavio.browses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.ViewGestureHandler;

/**
 * Controls of the stand-alone video player: the control bar and the centre play button that show
 * on a tap and hide on their own, the lock button, a top bar with the title, clock and battery,
 * and the gestures of the video area (horizontal drag seeks, vertical drags set brightness on the
 * left half and volume on the right half, flings jump 10 s, pinch zooms).
 */
public class VideoControls {
    /** How long the controls stay up after the last touch. */
    private static final int HIDE_DELAY = 3000;

    /**
     * Owner of the window whose brightness is set and the context all views are built with.
     */
    private final VideoPlayerActivity activity;
    private final BrowserUtils settings;
    private final ImageView playStop;
    /**
     * Bound to the main looper so work posted from another thread touches the views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    /**
     * Read once; setVolume scales the 0 to 100 percent of the volume bar into 0 to maxVolume
     * steps.
     */
    private final int maxVolume;
    private final Window window;
    private final WindowManager.LayoutParams windowParams;
    private final int navBarHeight;

    private LinearLayout controlsView;
    private ImageView lockView;
    private VideoView videoView;
    private View gestureView;

    private final RelativeLayout topBar;
    private final TextView titleView;
    private final TextView clockView;
    private final ImageView batteryView;
    /** Seek bar of the drag seek, in whole seconds; the control bar's own bar works in percent. */
    private final SeekBar seekBar;
    private final LinearLayout timeInfo;
    private final TextView originTime;
    private final TextView offsetTime;
    private final RelativeLayout brightLayout;
    private final SeekBar brightBar;
    private final RelativeLayout volumeLayout;
    private final SeekBar volumeBar;
    private final ImageView volumeIcon;

    /**
     * Restored from the saved "videoLock" value, so the lock survives a restart of the player.
     */
    private boolean locked;
    /** True while a horizontal drag seek is in progress; playback is paused then. */
    private boolean paused;
    /** Set by a vertical drag so the same gesture does not also start seeking. */
    private boolean gestureActive;
    private boolean leftTouched;
    /**
     * Whether playback was running when a drag seek paused it, so it is only resumed if it was.
     */
    private boolean wasPlaying;
    /** Playback time in seconds when a drag seek started. */
    private int seekOffset;
    /**
     * Set on every unlocked press and compared with the release time in resetBases.
     */
    private long lastTouchTime;

    /**
     * Posted and removed only through uiHandler; removing it through another handler or view would
     * not cancel it.
     */
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Posted and removed only through lockView, separate from hideTask, so the lock button can
     * hide on its own timer.
     */
    private final Runnable hideLockTask = new Runnable() {
        @Override
        public void run() {
            lockView.setVisibility(View.GONE);
        }
    };

    public VideoControls(VideoPlayerActivity activity, BrowserUtils settings, ImageView playStop) {
        this.activity = activity;
        this.settings = settings;
        this.playStop = playStop;
        locked = settings.getBoolean("videoLock", false);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        window = activity.getWindow();
        windowParams = window.getAttributes();
        // Same saved brightness (percent) as the in-page video overlay.
        int brightness = settings.getInt("videoBright", (int) (windowParams.screenBrightness * 100));
        windowParams.screenBrightness = brightness / 100f;
        window.setAttributes(windowParams);
        // Worked out once here; the stored value is what getNavBarHeight returns.
        navBarHeight = navigationBarHeight(activity);

        int short16 = settings.dpToPx(16);
        topBar = new RelativeLayout(activity);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, settings.dpToPx(50));
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        topBar.setLayoutParams(topParams);
        topBar.setLayoutDirection(BrowserViewUtils.layoutMode);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Color.parseColor("#FF000000"), Color.parseColor("#00FFFFFF")});
        gd.setShape(GradientDrawable.RECTANGLE);
        // About 90% opaque (230 of 255), on a gradient from opaque black at the top to transparent
        // at the bottom.
        gd.setAlpha(230);
        topBar.setBackground(gd);

        batteryView = new ImageView(activity);
        // Needs an id because the clock is laid out relative to it, and the title relative to the
        // clock.
        batteryView.setId(View.generateViewId());
        RelativeLayout.LayoutParams batteryParams = new RelativeLayout.LayoutParams(settings.dpToPx(24), settings.dpToPx(12));
        batteryParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        batteryParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        batteryParams.setMarginEnd(short16);
        batteryView.setLayoutParams(batteryParams);
        batteryView.setScaleType(ImageView.ScaleType.FIT_XY);
        batteryView.setBackgroundResource(R.drawable.battery_frame);
        batteryView.setImageResource(R.drawable.battery_level);
        topBar.addView(batteryView);

        clockView = new TextView(activity);
        clockView.setId(View.generateViewId());
        RelativeLayout.LayoutParams clockParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clockParams.addRule(RelativeLayout.START_OF, batteryView.getId());
        clockParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        clockParams.setMarginEnd(settings.dpToPx(8));
        clockView.setLayoutParams(clockParams);
        clockView.setTextSize(13);
        clockView.setTextColor(Color.WHITE);
        topBar.addView(clockView);

        titleView = new TextView(activity);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // The title ends at the clock so a long one is cut off before it.
        titleParams.addRule(RelativeLayout.START_OF, clockView.getId());
        titleParams.setMarginStart(short16);
        titleParams.setMarginEnd(short16);
        titleView.setLayoutParams(titleParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        titleView.setTextSize(15);
        titleView.setTextColor(Color.WHITE);
        topBar.addView(titleView);

        seekBar = new SeekBar(activity);
        RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts just below the 50 dp top bar.
        seekParams.topMargin = settings.dpToPx(50);
        // Left-to-right so seeking forward is always a move to the right.
        seekBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seekBar.setLayoutParams(seekParams);
        whiten(seekBar);
        seekBar.setVisibility(View.GONE);

        timeInfo = new LinearLayout(activity);
        RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        timeParams.topMargin = settings.dpToPx(80);
        timeInfo.setLayoutParams(timeParams);
        timeInfo.setOrientation(LinearLayout.VERTICAL);
        timeInfo.setVisibility(View.GONE);
        originTime = new TextView(activity);
        originTime.setGravity(Gravity.CENTER);
        originTime.setTextSize(24);
        originTime.setTextColor(Color.WHITE);
        offsetTime = new TextView(activity);
        offsetTime.setGravity(Gravity.CENTER);
        offsetTime.setTextSize(18);
        offsetTime.setTextColor(Color.WHITE);
        timeInfo.addView(originTime);
        timeInfo.addView(offsetTime);

        brightLayout = sliderPanel();
        ImageView brightIcon = new ImageView(activity);
        brightIcon.setBackgroundResource(R.drawable.bright);
        brightLayout.addView(brightIcon);
        brightBar = sliderBar();
        // A negative saved value, as with no override, shows as 0 because the bar clamps its
        // progress.
        brightBar.setProgress(brightness);
        brightLayout.addView(brightBar);

        volumeLayout = sliderPanel();
        volumeIcon = new ImageView(activity);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        updateVolumeIcon(currentVolume);
        volumeLayout.addView(volumeIcon);
        volumeBar = sliderBar();
        // The stream volume as a percent, e.g. 7 of 15 gives 46.
        volumeBar.setProgress((int) ((float) currentVolume * 100 / (float) maxVolume));
        volumeLayout.addView(volumeBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
                // i is in seconds, the same unit as seekOffset.
                originTime.setText(VideoControls.this.settings.formatDuration(i));
                // The signed distance from where the seek started.
                int d = i - seekOffset;
                offsetTime.setText(d < 0 ? "-" + VideoControls.this.settings.formatDuration(-d)
                        : VideoControls.this.settings.formatDuration(d));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { }
        });
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
                // Every change applies at once, including changes driven by the drag gesture.
                setVolume(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { }
        });
        brightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
                setBrightness(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { }
        });
    }

    /**
     * A 70 dp square panel below the top bar, hidden until a vertical drag opens it; the icon sits
     * at its top and the bar 40 dp lower.
     */
    private RelativeLayout sliderPanel() {
        RelativeLayout layout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(settings.dpToPx(70), settings.dpToPx(70));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.topMargin = settings.dpToPx(60);
        // Left-to-right so a larger value is always further right, also in right-to-left layouts.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.setLayoutParams(params);
        layout.setVisibility(View.GONE);
        return layout;
    }

    private SeekBar sliderBar() {
        SeekBar bar = new SeekBar(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = settings.dpToPx(40);
        bar.setLayoutParams(lp);
        whiten(bar);
        // A max of 100 makes the progress a percent, which setVolume and setBrightness expect.
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        return bar;
    }

    private static void whiten(SeekBar bar) {
        // A colour of -1 is opaque white.
        bar.getProgressDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
        bar.getThumb().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
    }

    /**
     * The navigation bar height in pixels, or 0 when the device has a menu key and so no
     * navigation bar.
     */
    private int navigationBarHeight(Context context) {
        // Looked up by name; getIdentifier returns 0 when no such resource exists, which gives a
        // height of 0.
        @SuppressLint({"InternalInsetResource", "DiscouragedApi"}) int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        return settings.hasNoMenuKey() ? height : 0;
    }

    private void setBrightness(int percent) {
        // 0 gives the dimmest screen and 100 gives 1.0, the brightest.
        windowParams.screenBrightness = percent / 100.0f;
        window.setAttributes(windowParams);
        // Saved under the same key the constructor reads, so the next start uses it.
        settings.putInt("videoBright", percent);
    }

    private void setVolume(int percent) {
        // 50% of 15 steps gives 7 after truncation.
        int volume = (int) (((float) percent / 100) * (float) maxVolume);
        // The icon shows muted whenever the percent truncates to 0 steps, e.g. 5% of 15 is 0.75
        // and gives 0.
        updateVolumeIcon(volume);
        if (volume <= maxVolume) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void updateVolumeIcon(int volume) {
        volumeIcon.setBackgroundResource(volume == 0 ? R.drawable.volume_x : R.drawable.volume);
    }

    private void updateLockIcon() {
        lockView.setBackgroundResource(locked ? R.drawable.lock_1 : R.drawable.lock_0);
    }

    /** Shows the lock button alone for a moment (used while locked). */
    private void flashLock() {
        lockView.removeCallbacks(hideLockTask);
        lockView.setVisibility(View.VISIBLE);
        // The lock button hides again after 2.5 s unless it is flashed again first.
        lockView.postDelayed(hideLockTask, 2500);
    }

    private void hideSliders() {
        seekBar.setVisibility(View.GONE);
        timeInfo.setVisibility(View.GONE);
        brightBar.setVisibility(View.GONE);
        brightLayout.setVisibility(View.GONE);
        volumeBar.setVisibility(View.GONE);
        volumeLayout.setVisibility(View.GONE);
    }

    /**
     * Takes times in whole seconds. May be called from a worker thread, so the views are set on
     * the main thread. The bar is left alone while the user drags it.
     */
    public void setSeekProgress(final int totalSec, final int currentSec) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The max is updated even during a drag so the range always matches the video.
                seekBar.setMax(totalSec);
                if (!paused) seekBar.setProgress(currentSec);
            }
        });
    }

    /**
     * Shows the control bar, the play button, the top bar and the lock button and restarts the
     * auto-hide timer. While locked only the lock button shows.
     */
    public void showControls() {
        // Cancelled first so every call restarts the full 3 s instead of keeping an older, shorter
        // timer.
        uiHandler.removeCallbacks(hideTask);
        if (locked) {
            flashLock();
            return;
        }
        // A pending lock-only hide would otherwise take the lock button away before the rest of
        // the controls.
        lockView.removeCallbacks(hideLockTask);
        controlsView.setVisibility(View.VISIBLE);
        playStop.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        lockView.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(hideTask, HIDE_DELAY);
    }

    public void hideControls() {
        uiHandler.removeCallbacks(hideTask);
        lockView.removeCallbacks(hideLockTask);
        controlsView.setVisibility(View.GONE);
        playStop.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        lockView.setVisibility(View.GONE);
        hideSliders();
    }

    public void setControlsView(LinearLayout controlsView) {
        this.controlsView = controlsView;
    }

    /**
     * The lock button toggles the lock, which is saved; locking hides the other controls and
     * turns off the gestures.
     */
    public void setLockView(ImageView lockView) {
        this.lockView = lockView;
        updateLockIcon();
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locked = !locked;
                settings.putBoolean("videoLock", locked);
                updateLockIcon();
                if (locked) {
                    hideControls();
                    // After hideControls, which also hides the lock button, so the button stays
                    // reachable to unlock.
                    flashLock();
                } else {
                    showControls();
                }
            }
        });
    }

    /**
     * Sets the title, adds the top bar, the seek and slider panels and a gesture layer over the
     * video to fullContent, and shows the controls.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setup(String title, RelativeLayout fullContent, VideoView videoView) {
        this.videoView = videoView;
        titleView.setText(title);
        gestureView = new View(activity);
        gestureView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Just above the video, under the buttons, so the buttons keep their clicks.
        fullContent.addView(gestureView, fullContent.indexOfChild(videoView) + 1);
        fullContent.addView(seekBar);
        fullContent.addView(timeInfo);
        fullContent.addView(brightLayout);
        fullContent.addView(volumeLayout);
        // Added last so it draws over the seek and slider panels.
        fullContent.addView(topBar);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(topBar, MainActivity.customTypeface);
            BrowserViewUtils.applyTypeface(timeInfo, MainActivity.customTypeface);
        }
        // Creating PlayerGestures also sets the gestures field that startSeek and startSlider use,
        // so this must run before any drag.
        gestureView.setOnTouchListener(new PlayerGestures(activity));
        if (locked) {
            hideControls();
            flashLock();
        } else {
            showControls();
        }
    }

    /** level runs from 0 (empty) to 6 (full). */
    public void setBatteryLevel(int level) {
        // Maps 0 to 6 onto the drawable level range 0 to 10000, e.g. 3 gives 5000 and 6 gives
        // 10000.
        batteryView.setImageLevel(level * 10000 / 6);
    }

    public void setTimeText(String time) {
        clockView.setText(time);
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }

    public View getVideoView() {
        return videoView;
    }

    public int getAnchorWidth() {
        // 0 until the gesture layer has been laid out.
        return gestureView.getWidth();
    }

    public int getNavBarHeight() {
        return navBarHeight;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Starts a drag seek: pauses playback and opens the seek bar at the current time. */
    private void startSeek() {
        // A vertical drag that already started keeps the gesture from turning into a seek.
        if (!gestureActive && !locked) {
            // Only the first scroll event of a drag records the start state; later scroll events
            // of the same drag leave it alone.
            if (!paused) {
                wasPlaying = videoView.isPlaying();
                videoView.pause();
                // Playback positions are in milliseconds; the seek bar works in whole seconds.
                seekOffset = videoView.getCurrentPosition() / 1000;
                seekBar.setMax(videoView.getDuration() / 1000);
                seekBar.setProgress(seekOffset);
                // The secondary progress marks where the seek started while the main progress
                // moves.
                seekBar.setSecondaryProgress(seekOffset);
                // The drag then moves the bar relative to the start position rather than from 0.
                gestures.setHorizontalBase(seekBar.getProgress());
                seekBar.setVisibility(View.VISIBLE);
                timeInfo.setVisibility(View.VISIBLE);
            }
            paused = true;
        }
    }

    /** Starts a vertical drag: volume on the right half, brightness on the left half. */
    private void startSlider() {
        // A drag seek in progress blocks the sliders for the rest of that touch.
        if (!paused && !locked) {
            gestureActive = true;
            // The GONE check means the base is taken only once per drag, when the panel opens.
            if (!leftTouched && volumeBar.getVisibility() == View.GONE) {
                gestures.setRightBase(volumeBar.getProgress());
                volumeLayout.setVisibility(View.VISIBLE);
                volumeBar.setVisibility(View.VISIBLE);
            } else if (leftTouched && brightBar.getVisibility() == View.GONE) {
                gestures.setLeftBase(brightBar.getProgress());
                brightLayout.setVisibility(View.VISIBLE);
                brightBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void jump(int deltaMs) {
        if (!paused && !locked) {
            hideSliders();
            // Clamped to the video, e.g. at 4 s a fling left gives -6000 ms and seeks to 0.
            int target = Math.max(0, Math.min(videoView.getDuration(), videoView.getCurrentPosition() + deltaMs));
            videoView.seekTo(target);
        }
    }

    /**
     * Null until setup creates the gesture handler.
     */
    private PlayerGestures gestures;

    private class PlayerGestures extends ViewGestureHandler {
        PlayerGestures(Context context) {
            super(context, VideoControls.this);
            gestures = this;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // The side is fixed at touch down, so a drag that crosses the middle keeps acting
                // on the same slider.
                leftTouched = event.getX() < v.getWidth() / 2f;
            }
            return super.onTouch(v, event);
        }

        @Override
        public void onPress() {
            // While locked, a press lets a visible lock button hide after 100 ms; resetBases
            // decides on release what shows.
            if (locked) {
                if (lockView.getVisibility() == View.VISIBLE) {
                    lockView.removeCallbacks(hideLockTask);
                    lockView.postDelayed(hideLockTask, 100);
                }
            } else {
                // The press time tells a drag apart from a tap of under 300 ms.
                lastTouchTime = System.currentTimeMillis();
                // Each new touch starts with no seek in progress.
                paused = false;
                hideSliders();
                // Horizontal drags seek, right-half drags set the volume, left-half the brightness.
                setHorizontalBar(seekBar);
                setRightBar(volumeBar);
                setLeftBar(brightBar);
            }
        }

        @Override
        public void onFlingRight() {
            jump(10000);
        }

        @Override
        public void onFlingLeft() {
            jump(-10000);
        }

        @Override
        public void onScrollLeft() {
            startSeek();
        }

        @Override
        public void onScrollRight() {
            startSeek();
        }

        @Override
        public void onScrollUp() {
            startSlider();
        }

        @Override
        public void onScrollDown() {
            startSlider();
        }

        /** End of a touch: finishes a drag seek, or toggles the controls after a tap. */
        @Override
        public void resetBases() {
            // While locked the touch only controls the lock button: a release within 100 ms of the
            // press hides it after 1 s, otherwise it is flashed.
            if (locked) {
                if (lockView.getVisibility() == View.VISIBLE) {
                    lockView.removeCallbacks(hideLockTask);
                    lockView.postDelayed(hideLockTask, 1000);
                } else {
                    flashLock();
                }
                return;
            }
            // Read before the flags are reset at the end of this method.
            boolean seeking = paused, sliding = gestureActive;
            hideSliders();
            if (seeking) {
                // A drag of more than 300 ms seeks; a short touch leaves the position alone.
                if (lastTouchTime + 300 < System.currentTimeMillis()) {
                    // The bar is in seconds; seekTo takes milliseconds.
                    videoView.seekTo(seekBar.getProgress() * 1000);
                }
                if (wasPlaying) videoView.start();
            } else if (!sliding) {
                // Only a plain tap, with no seek or slider, toggles the controls.
                if (controlsView.getVisibility() == View.VISIBLE) hideControls();
                else showControls();
            }
            // Cleared here so the next touch can seek or slide again.
            paused = false;
            gestureActive = false;
        }
    }
}

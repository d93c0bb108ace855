/*
 * Builds the touch controls drawn over a full-screen web video and links them to the page's video
 * element through injected JavaScript. The constructor restores the saved lock, brightness and
 * orientation. setupOverlay then creates every view and must run before hideControls, showZones,
 * flashTopBar or setSeekRange, which use those views. setupOverlay also injects helpers that store
 * the playing video in a1254, after which VideoReadyCallback, VideoRetryCallback,
 * VideoCheckRunnable and VideoCheckResultCallback poll every 3 s until it is found. The
 * package-private fields are state shared with GestureOverlayListener and those callbacks.
 */
package net.belvavio.browses.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BrowserViewUtils;

public class VideoOverlay {
    /**
     * Every script, seek and readiness check goes through this WebView; its postDelayed also
     * schedules the retry polls.
     */
    final WebView webView2;

    /**
     * True when the sensor-landscape layout is requested at construction; it gates the fit button
     * once the video is found.
     */
    boolean fullWidth;
    /**
     * Set by the gesture zones on ACTION_DOWN: a touch in one half sets its flag and clears the
     * other, choosing volume on the right or brightness on the left.
     */
    boolean leftTouched;
    boolean rightTouched;
    /**
     * True once a vertical scroll has started; blocks horizontal seeking until resetBases clears
     * it.
     */
    boolean gestureActive = false;
    /**
     * Becomes true when polling finds a1254; until then hideControls and showZones skip their play
     * script.
     */
    boolean videoReady = false;
    SeekBar seekBar;
    ImageView lockButton;
    RelativeLayout topBar;
    boolean locked;
    /**
     * Playback second at which the current seek began; the lower time line shows progress minus
     * this.
     */
    int seekOffset;
    LinearLayout timeInfo;
    /**
     * True from the start of a horizontal seek until resetBases; while set, vertical scrolls and
     * flings are ignored and resetBases applies the seek.
     */
    boolean paused;
    /**
     * Result of pxValue on the navigation bar height, exposed through getNavSetting.
     */
    private final int navSetting;

    private int maxVolume;
    /**
     * Brightness as a percentage, either saved earlier or derived from the window's current value.
     */
    private float brightness;
    private AudioManager audioManager;
    /**
     * Filled as a side effect of navigationBarHeight during construction, then used to push the
     * rotation button clear of the navigation bar.
     */
    private int navBarHeight;

    /**
     * Hides the lock button together with the top bar, so every top-bar hide also hides the lock.
     */
    final Runnable hideTopBarTask = new Runnable() {
        @Override
        public void run() {
            topBar.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
        }
    };

    final Runnable showTopBarTask = new Runnable() {
        @Override
        public void run() {
            topBar.setVisibility(View.VISIBLE);
            lockButton.setVisibility(View.VISIBLE);
        }
    };

    final Runnable hideLockTask = new Runnable() {
        @Override
        public void run() {
            lockButton.setVisibility(View.GONE);
        }
    };

    final Runnable showLockTask = new Runnable() {
        @Override
        public void run() {
            lockButton.setVisibility(View.VISIBLE);
        }
    };

    private final Window window;
    private final WindowManager.LayoutParams windowParams;
    private ImageView volumeIcon;
    private LinearLayout gestureZones;
    private SubsamplingScaleImageView helpImage;
    private GestureDetector helpDetector;
    private View touchTarget;
    // Bounds (left, top, right, bottom) in help image coordinates of the area that closes the help
    private final String[] hotZones = {"1564", "39","1627", "99"};

    VideoOverlay(WebView webView){
        webView2 = webView;
        // Calling navigationBarHeight here also fills navBarHeight, which setupOverlay needs
        // later.
        navSetting = MainActivity.settings.pxValue(navigationBarHeight(MainActivity.activeInstance));
        locked = MainActivity.settings.getBoolean("videoLock", false);
        audioManager = (AudioManager) MainActivity.activeInstance.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        window = MainActivity.activeInstance.getWindow();
        windowParams = window.getAttributes();
        // A saved percentage wins; otherwise the window's current brightness fraction is scaled to
        // a percent.
        brightness = MainActivity.settings.getInt("videoBright",(int)(windowParams.screenBrightness*100));
        // brightness is a float, so this divides in floating point: a saved 40 becomes 0.4.
        windowParams.screenBrightness = brightness / 100;
        window.setAttributes(windowParams);
        fullWidth = MainActivity.settings.getBoolean("videoWidth",true);
        // The full-width preference, true by default, forces sensor landscape before any view
        // exists.
        if(fullWidth) {
            MainActivity.activeInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            fullWidth = true;
        }
    }

    /**
     * resourceId is reused to hold the pixel height and stays 0 if the system dimension is
     * missing. navBarHeight gets the converted value on every call. The return value is the raw
     * height only when hasNoMenuKey is true, else 0.
     */
    private int navigationBarHeight(Context context) {
        @SuppressLint("InternalInsetResource") @SuppressWarnings("DiscouragedApi") int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            resourceId = context.getResources().getDimensionPixelSize(resourceId);
        }
        navBarHeight = MainActivity.settings.pxValue(resourceId);
        return MainActivity.settings.hasNoMenuKey() ? resourceId : 0;
    }

    /**
     * Maps the brightness bar's 0-100 progress to the window's 0.0-1.0 scale, so 55 becomes 0.55,
     * and stores the percent for the next overlay.
     */
    private void setBrightness(int percent) {
        if (window != null && windowParams != null) {
            windowParams.screenBrightness = percent / 100.0f;
            window.setAttributes(windowParams);
            MainActivity.settings.putInt("videoBright", percent);
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    private void showHelp(FrameLayout parentLayout) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        helpImage = new SubsamplingScaleImageView(MainActivity.activeInstance);
        helpImage.setLayoutParams(params);
        helpImage.setBackgroundColor(Color.parseColor("#231815"));
        helpImage.setAlpha(0.7f);
        helpImage.setZoomEnabled(false);
        helpImage.setImage(ImageSource.asset("video_help.png"));
        parentLayout.addView(helpImage);
        helpDetector = new GestureDetector(MainActivity.activeInstance ,new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e){
                // Taps made before the image is ready are consumed without closing the help.
                if(helpImage.isReady()) {
                    PointF pos = helpImage.viewToSourceCoord(e.getX(), e.getY());
                    handleHelpTap(parentLayout, pos.x, pos.y);
                }
                return true;
            }
        });
        installHelpTouch();
    }

    /**
     * Closes the help only for taps strictly inside the hotZones rectangle: source point (1600,
     * 60) lies within 1564-1627 by 39-99 and closes it, while a point on an edge does not.
     */
    private void handleHelpTap(FrameLayout parentLayout, float x, float y){
        int x0, y0, x1, y1;
        x0 = (int) x;
        y0 = (int) y;
        x1 = Integer.parseInt(hotZones[0]);
        y1 = Integer.parseInt(hotZones[1]);
        int x2 = Integer.parseInt(hotZones[2]);
        int y2 = Integer.parseInt(hotZones[3]);
        if(x1 < x0 && x2 > x0 &&
                y1 < y0 && y2 > y0){
            // The touch listener is removed before helpDetector is nulled, because
            // installHelpTouch's listener calls the detector on every event.
            helpImage.setOnTouchListener(null);
            helpDetector = null;
            parentLayout.removeView(helpImage);
            helpImage = null;
        }
    }

    private void setVolume(int percent){
        // Scales percent to the stream's range and truncates: 50 percent of a 15-step maximum
        // gives 7.5, applied as 7.
        int volume = (int) (((float) percent / 100) * (float) maxVolume);
        updateVolumeIcon(volume);
        if(volume <= maxVolume) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void updateVolumeIcon(int volume){
        // The crossed-out icon appears only at volume 0.
        volumeIcon.setBackgroundResource(volume == 0 ? R.drawable.volume_x : R.drawable.volume);
    }

    /**
     * Cancels a pending hide, shows the lock button after 400 ms and hides it at 2500 ms, so it
     * stays on screen for about 2.1 s.
     */
    final void flashLockButton(){
        lockButton.removeCallbacks(hideLockTask);
        lockButton.postDelayed(showLockTask, 400);
        lockButton.postDelayed(hideLockTask, 2500);
    }

    /**
     * Same timing for the top bar; the hide also clears the lock button, since hideTopBarTask
     * hides both.
     */
    final void flashTopBar(){
        topBar.removeCallbacks(hideTopBarTask);
        topBar.postDelayed(showTopBarTask, 400);
        topBar.postDelayed(hideTopBarTask, 2500);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void installHelpTouch(){
        helpImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return helpDetector.onTouchEvent(event);
            }
        });
    }

    public int getNavSetting() {
        return this.navSetting;
    }

    /**
     * Sets the maximum before the progress, since SeekBar clamps progress to the current max: with
     * the default max of 100, setting 300 of 600 first would stick at 100.
     */
    public void setSeekRange(int total, int current) {
        this.seekBar.setMax(total);
        this.seekBar.setProgress(current);
    }

    /**
     * Adds the overlay views to parentLayout in drawing order, after any help image: top bar, seek
     * bar, brightness and volume panels, lock button, gesture zones and time readout. It then
     * injects the video-finding script and wires every listener. The touch target is the player's
     * first child, so player must be a ViewGroup.
     */
    public void setupOverlay(String title, VideoFrameLayout parentLayout, View player){
        touchTarget = ((ViewGroup)player).getChildAt(0);
        // The flag is saved before the help is shown, so the help appears only once.
        if(!MainActivity.settings.getBoolean("videoHelp",false)){
            MainActivity.settings.putBoolean("videoHelp",true);
            showHelp(parentLayout);
        }
        topBar = new RelativeLayout(MainActivity.activeInstance);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,MainActivity.settings.dpToPx(50));
        topBar.setLayoutParams(params);
        topBar.setLayoutDirection(BrowserViewUtils.layoutMode);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        Color.parseColor("#FF000000"),
                        Color.parseColor("#00FFFFFF")});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setAlpha(230);

        topBar.setBackground(gd);
        // Each control copies the player's alpha so the overlay matches its transparency.
        topBar.setAlpha(player.getAlpha());
        TextView titleView = new TextView(MainActivity.activeInstance);
        ImageView rotationButton = new ImageView(MainActivity.activeInstance);
        rotationButton.setId(View.generateViewId());
        ImageView fitButton = new ImageView(MainActivity.activeInstance);
        fitButton.setId(View.generateViewId());
        final int short16 = MainActivity.settings.dpToPx(16);
        final int pd2 = MainActivity.settings.dpToPx(2);
        final int btnSize = MainActivity.settings.dpToPx(24);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // fitButton's id was generated above, so the title can end before the button even though
        // the button is added later.
        titleParams.addRule(RelativeLayout.START_OF, fitButton.getId());
        titleParams.setMarginStart(short16);
        titleView.setLayoutParams(titleParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        titleView.setTextSize(15);
        titleView.setTextColor(Color.parseColor("#FFFFFF"));
        titleView.setText(title);
        topBar.addView(titleView);

        final RelativeLayout.LayoutParams rotationParams = new RelativeLayout.LayoutParams(btnSize, btnSize);
        int marginEnd;
        // In landscape the end margin adds navBarHeight so the rotation button clears the
        // navigation bar; portrait uses a fixed 48 dp.
        if(fullWidth) {
            marginEnd = navBarHeight+short16;
        }else{
            rotationParams.setMarginStart(short16);
            marginEnd = MainActivity.settings.dpToPx(48);
        }
        rotationParams.setMarginEnd(marginEnd);
        rotationParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rotationParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        rotationButton.setLayoutParams(rotationParams);
        rotationButton.setPaddingRelative(pd2, pd2, pd2, pd2);
        rotationButton.setImageResource(R.drawable.player_rotation);
        topBar.addView(rotationButton);

        final RelativeLayout.LayoutParams fitParams = new RelativeLayout.LayoutParams(MainActivity.settings.dpToPx(31), btnSize);
        fitParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        fitParams.addRule(RelativeLayout.START_OF, rotationButton.getId());
        fitParams.setMarginEnd(MainActivity.settings.dpToPx(20));
        fitParams.setMarginStart(short16);
        fitButton.setLayoutParams(fitParams);
        fitButton.setPaddingRelative(pd2, pd2, pd2, pd2);
        fitButton.setImageResource(R.drawable.player_fit);
        // Stays hidden until polling finds the video while full-width mode is on.
        fitButton.setVisibility(View.GONE);
        topBar.addView(fitButton);
        final RelativeLayout.LayoutParams fitBackParams = new RelativeLayout.LayoutParams(MainActivity.settings.dpToPx(31), btnSize);
        fitBackParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        fitBackParams.addRule(RelativeLayout.START_OF, fitButton.getId());
        fitBackParams.setMarginEnd(MainActivity.settings.dpToPx(20));
        fitBackParams.setMarginStart(short16);
        rotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between sensor landscape and sensor portrait, saves the choice as
                // videoWidth and moves the rotation button to the matching margins.
                int orientation = MainActivity.activeInstance.getRequestedOrientation();
                if(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    MainActivity.settings.putBoolean("videoWidth", false);
                    rotationParams.setMarginEnd(MainActivity.settings.dpToPx(48));
                    rotationParams.setMarginStart(short16);
                    rotationButton.setLayoutParams(rotationParams);
                    fitButton.setVisibility(View.GONE);
                    MainActivity.activeInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }else{
                    MainActivity.settings.putBoolean("videoWidth", true);
                    rotationParams.setMarginEnd(short16+navBarHeight);
                    rotationParams.setMarginStart(0);
                    rotationButton.setLayoutParams(rotationParams);
                    // The fit button comes back only if the video was already found.
                    if(videoReady)
                        fitButton.setVisibility(View.VISIBLE);
                    MainActivity.activeInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        });
        parentLayout.addView(topBar);

        seekBar = new SeekBar(MainActivity.activeInstance);
        FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        seekBarParams.topMargin = MainActivity.settings.dpToPx(40);
        seekBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seekBar.setLayoutParams(seekBarParams);
        // A color of -1 is opaque white, so the track and thumb are tinted white.
        seekBar.getProgressDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
        seekBar.getThumb().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
        seekBar.setAlpha(player.getAlpha());
        seekBar.setVisibility(View.GONE);
        parentLayout.addView(seekBar);

        RelativeLayout brightLayout = new RelativeLayout(MainActivity.activeInstance);
        FrameLayout.LayoutParams brightLayoutParams = new FrameLayout.LayoutParams(MainActivity.settings.dpToPx(70), MainActivity.settings.dpToPx(70));
        brightLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        brightLayoutParams.topMargin = MainActivity.settings.dpToPx(60);
        brightLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        brightLayout.setLayoutParams(brightLayoutParams);
        brightLayout.setAlpha(player.getAlpha());
        brightLayout.setVisibility(View.GONE);

        ImageView brightIcon = new ImageView(MainActivity.activeInstance);
        brightIcon.setBackground(MainActivity.activeInstance.getResources().getDrawable(R.drawable.bright));
        brightLayout.addView(brightIcon);

        SeekBar brightBar = new SeekBar(MainActivity.activeInstance);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = MainActivity.settings.dpToPx(40);
        brightBar.setLayoutParams(lp);
        brightBar.getProgressDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
        brightBar.getThumb().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
        brightBar.setMax(100);
        // Starts at the restored brightness percent.
        brightBar.setProgress((int) brightness);
        brightBar.setVisibility(View.GONE);
        brightLayout.addView(brightBar);
        parentLayout.addView(brightLayout);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        RelativeLayout volumeLayout = new RelativeLayout(MainActivity.activeInstance);
        FrameLayout.LayoutParams volumeLayoutParams = new FrameLayout.LayoutParams(MainActivity.settings.dpToPx(70), MainActivity.settings.dpToPx(70));
        volumeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        volumeLayoutParams.topMargin = MainActivity.settings.dpToPx(60);
        volumeLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        volumeLayout.setLayoutParams(volumeLayoutParams);
        volumeLayout.setAlpha(player.getAlpha());
        volumeLayout.setVisibility(View.GONE);

        volumeIcon = new ImageView(MainActivity.activeInstance);
        updateVolumeIcon(currentVolume);
        volumeLayout.addView(volumeIcon);

        SeekBar volumeBar = new SeekBar(MainActivity.activeInstance);
        // volumeBar reuses the brightness bar's LayoutParams object, so both share one set of
        // margins.
        lp.topMargin = MainActivity.settings.dpToPx(40);
        volumeBar.setLayoutParams(lp);
        volumeBar.getProgressDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
        volumeBar.getThumb().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN));
        volumeBar.setMax(100);
        // Converts the stream volume to a percent: 7 of 15 gives 46.67, shown as 46.
        volumeBar.setProgress((int) ((float)currentVolume*(float)100/(float)maxVolume));
        volumeBar.setVisibility(View.GONE);
        volumeLayout.addView(volumeBar);
        parentLayout.addView(volumeLayout);
        lockButton = new ImageView(MainActivity.activeInstance);
        FrameLayout.LayoutParams lockLayoutParams = new FrameLayout.LayoutParams(MainActivity.settings.dpToPx(30), MainActivity.settings.dpToPx(30));
        // RIGHT rather than END keeps the button on the right edge even in right-to-left layouts.
        lockLayoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        lockLayoutParams.setMarginStart(short16);
        lockLayoutParams.setMarginEnd(short16);
        lockButton.setLayoutParams(lockLayoutParams);
        lockButton.setAlpha(player.getAlpha());
        lockButton.setBackgroundResource(locked ? R.drawable.lock_1 : R.drawable.lock_0);
        parentLayout.addView(lockButton);

        // Defines the seek helper and a finder that stores the playing video element in a1254
        String str =
                "function p1254(p,t){if(p==null)return;" +
                "p.currentTime = t;"+
                "p.pause();" +
                "p.play();}"+
                "var k1254 = document; "+
                "var a1254;"+
                "function p2456(){" +
                "var el = document.querySelectorAll('video,iframe');" +
                "for(var i=0;i<el.length;i++){" +
                "if(el[i].tagName=='IFRAME'){ try{k1254 = el[i].contentWindow.document.getElementsByTagName('video')[0];}catch(e){k1254 = null;}}else{k1254 = el[i];}"+
                "if(k1254!=null && k1254.tagName=='VIDEO' && k1254.currentTime > 0 && !k1254.paused && !k1254.ended && k1254.readyState > 2){"+
                "a1254 = k1254;" +
                "window.browser.videoTime(k1254.currentTime,k1254.duration);" +
                "break;}}}"+
                "p2456();";
        // The setup script's own result is ignored; VideoReadyCallback then checks whether p2456
        // found a video. p2456 takes the first video, direct or inside an iframe, that is playing
        // past time 0 with readyState above 2. It reports that video's time and duration through
        // window.browser.videoTime, and treats an iframe whose document cannot be read as having
        // none.
        webView2.evaluateJavascript(str, new VideoReadyCallback(this, fitButton, parentLayout));

        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping fit keeps the top bar up, then toggles the video between object-fit fill
                // and its default, first widening it to the window on m.youtube.com.
                flashTopBar();
                //when click fit button
                webView2.evaluateJavascript("(function() { var fit = a1254.style.objectFit;" +
                                "if(fit!='fill'){ " +
                                "if(window.location.href.startsWith('https://m.youtube.com/'))" +
                                "{a1254.style.width=window.outerWidth+'px';a1254.style.left='0';}" +
                                "a1254.style.objectFit='fill';return 1;}else{a1254.style.objectFit='';} " +
                                "})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // The script returns 1 only when it switched to fill; otherwise the result
                        // is "null" and the normal icon returns.
                        fitButton.setImageResource(s.equals("1") ? R.drawable.player_fit2 : R.drawable.player_fit);
                    }
                });
            }
        });
        LinearLayout.LayoutParams childLayoutParams;
        gestureZones = new LinearLayout(MainActivity.activeInstance);
        FrameLayout.LayoutParams gestureLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        // The 50 dp top and bottom margins keep the zones off the top bar and the bottom edge; two
        // weight-1 children in a weight sum of 2 give equal halves.
        gestureLayout.setMargins(0, MainActivity.settings.dpToPx(50), 0, MainActivity.settings.dpToPx(50));
        gestureZones.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        gestureZones.setLayoutParams(gestureLayout);
        gestureZones.setWeightSum(2);
        LinearLayout leftLayout = new LinearLayout(MainActivity.activeInstance);
        childLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        childLayoutParams.weight = 1.0f;
        leftLayout.setLayoutParams(childLayoutParams);
        gestureZones.addView(leftLayout);

        LinearLayout rightLayout = new LinearLayout(MainActivity.activeInstance);
        rightLayout.setLayoutParams(childLayoutParams);
        gestureZones.addView(rightLayout);
        parentLayout.addView(gestureZones);
        leftLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is recorded, and returning false leaves the event unconsumed,
                // so the zone merely notes which half was touched.
                if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    rightTouched = false;
                    leftTouched = true;
                }
                return false;
            }
        });
        rightLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    leftTouched = false;
                    rightTouched = true;
                }
                return false;
            }
        });
        // Two-line readout: the target time on top and, below it, the signed distance from
        // seekOffset.
        timeInfo = new LinearLayout(MainActivity.activeInstance);
        FrameLayout.LayoutParams inputLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        inputLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        inputLayoutParams.topMargin = MainActivity.settings.dpToPx(60);
        timeInfo.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        timeInfo.setOrientation(LinearLayout.VERTICAL);
        timeInfo.setLayoutParams(inputLayoutParams);
        timeInfo.setAlpha(player.getAlpha());
        timeInfo.setVisibility(View.GONE);

        TextView originTime = new TextView(MainActivity.activeInstance);
        originTime.setGravity(Gravity.CENTER);
        originTime.setEllipsize(TextUtils.TruncateAt.END);
        originTime.setTextSize(24);
        originTime.setTextColor(Color.parseColor("#FFFFFF"));

        TextView durationTime = new TextView(MainActivity.activeInstance);
        durationTime.setGravity(Gravity.CENTER);
        durationTime.setEllipsize(TextUtils.TruncateAt.END);
        durationTime.setTextSize(18);
        durationTime.setTextColor(Color.parseColor("#FFFFFF"));

        timeInfo.addView(originTime);
        timeInfo.addView(durationTime);
        parentLayout.addView(timeInfo);
        // Applied after every view is added so the typeface reaches all of them.
        if(MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(parentLayout, MainActivity.customTypeface);
        //이동 할시 처리
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromInput){
                String origin = MainActivity.settings.formatDuration(i);
                originTime.setText(origin);
                // With seekOffset 120 and progress 95, d is -25 and the lower line shows a minus
                // sign before the formatted 25.
                int d = i-seekOffset;
                String duration = d < 0 ? "-"+MainActivity.settings.formatDuration(Math.abs(d)) : MainActivity.settings.formatDuration(d);
                durationTime.setText(duration);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public  void onStopTrackingTouch(SeekBar seekBar) { }
        });
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromInput){
                // Progress runs 0-100, which setVolume scales to the stream's range.
                setVolume(i);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public  void onStopTrackingTouch(SeekBar seekBar) { }
        });
        //이동 할시 처리
        brightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromInput){
                setBrightness(i);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public  void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // The gesture listener goes on the player's first child and receives the brightness and
        // volume bars and layouts, which exist only as locals here.
        touchTarget.setOnTouchListener(new GestureOverlayListener(this, MainActivity.activeInstance,this,brightBar,volumeBar,brightLayout,volumeLayout));
        // The top bar starts visible and hides 3 s after setup.
        topBar.postDelayed(hideTopBarTask, 3000);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flashes the button, flips locked, swaps the icon and saves the state,
                // so the next overlay starts the same way.
                flashLockButton();
                if(!locked) {
                    locked = true;
                    lockButton.setBackgroundResource(R.drawable.lock_1);
                }else{
                    locked = false;
                    lockButton.setBackgroundResource(R.drawable.lock_0);
                }
                MainActivity.settings.putBoolean("videoLock", locked);
            }
        });
    }

    public long getLastTouchTime() {
        return this.lastTouchTime;
    }

    /**
     * Set by GestureOverlayListener.onPress and compared in resetBases to skip seeks after quick
     * taps.
     */
    long lastTouchTime;

    public View getTouchTarget() {
        return this.touchTarget;
    }

    public int getTouchWidth() {
        // Returns 0 until the touch target has been laid out.
        return this.touchTarget.getWidth();
    }

    //숨겨지는 경우
    public void hideControls() {
        // If the video was found, this resumes it when paused, then hides the bars, lock button,
        // seek bar, gesture zones and time readout. The tasks run directly rather than posted, so
        // the views hide at once.
        if(this.videoReady){
            String str = "(function() {if(a1254!=null && a1254.paused){a1254.play();}})();";
            webView2.evaluateJavascript(str, null);
        }
        hideTopBarTask.run();
        hideLockTask.run();
        seekBar.setVisibility(View.GONE);
        gestureZones.setVisibility(View.GONE);
        timeInfo.setVisibility(View.GONE);
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isPaused() {
        return this.paused;
    }

    //나타나는 경우
    public void showZones() {
        // Like hideControls, this restarts a paused video, so showing the zones also ends any
        // pause left by a seek.
        if(this.videoReady) {
            String str = "(function() {if(a1254!=null && a1254.paused){a1254.play();}})();";
            webView2.evaluateJavascript(str, null);
        }
        gestureZones.setVisibility(View.VISIBLE);
    }
}

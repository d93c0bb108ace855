/*
 * Builds a two-page pop-up menu over the current browser tab and turns each button into a settings
 * toggle, a dialog or an activity launch. onCreate snapshots the current tab, whether it shows a
 * web page, its measured size and the stored night and contrast flags; onCreateView inflates both
 * pages into a pager; onActivityCreated restores the last page, adds indicator dots, sets ON
 * labels and wires listeners. Most actions read or write the shared settings store and call the
 * main activity through the static activeInstance. Captures go through a chooser dialog whose
 * listeners post tasks that call back into captureWebView or captureWebViewBitmap.
 */
package net.belvavio.browses;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvavio.browses.adapter.ViewPagerAdapter;
import net.belvavio.browses.utils.BitmapUtils;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.web.AppState;
import net.belvavio.browses.web.BrowserFragment;
import net.belvavio.browses.web.RequestCache;
import net.belvavio.browses.widget.BrightnessDialog;
import net.belvavio.browses.widget.ColorSwitch;
import net.belvavio.browses.widget.LoadingDialog;
import net.belvavio.browses.widget.MessageDialog;
import net.belvavio.browses.widget.ViewPagerFixed;

import static net.belvavio.browses.DNSVPNService.tunnelDescriptor;
import static net.belvavio.browses.MainActivity.activeInstance;
import static net.belvavio.browses.MainActivity.adDb;
import static net.belvavio.browses.MainActivity.adsCount;
import static net.belvavio.browses.MainActivity.customTypeface;
import static net.belvavio.browses.MainActivity.pendingFlag;
import static net.belvavio.browses.MainActivity.secretMode;
import static net.belvavio.browses.MainActivity.settings;
import static net.belvavio.browses.utils.BrowserViewUtils.locale;
import static net.belvavio.browses.web.BrowserFragment.loadAssets;
import static net.belvavio.browses.web.BrowserFragment.userAgent;

/**
 * Serves as the click listener for the menu entries wired in onActivityCreated; onClick dispatches
 * on the view id.
 */
public class BrowserMenuFragment extends Fragment implements View.OnClickListener {
    /**
     * True when onCreate found a current tab with a web view whose pagerAdapter.isCurrentPage()
     * returned false. It decides which page-dependent buttons get listeners, whether the ads
     * dialog shows the per-site row, and whether settings receives the current URL. Being static,
     * it is shared by all instances and rewritten by each onCreate.
     */
    private static boolean hasWebView;
    /**
     * Static so the capture tasks can read the tab's night and contrast state. It is reassigned
     * each time onCreate runs.
     */
    static BrowserFragment currentFragment;
    /**
     * Entries found in the two inflated page layouts; the ones tied to a web page get listeners
     * only when hasWebView is true.
     */
    private View imgDownButton, videoDownButton, nightModeView, contrastModeView,
            secretModeView, desktopModeView, vpnModeView, fullScreenView, brightView, gameView, qrView,
            secretImageView, fullScreenImageView, galleryButton, lockerButton, adButton,
            captureButton, searchButton, securityButton, historyButton, translationButton,
            exitView, settingView, pageOneView, pageTwoView, printView;
    /**
     * Holds the two menu pages; its current item is saved as menuPage in onPause and read back in
     * onActivityCreated.
     */
    private ViewPagerFixed menuPager;
    /**
     * Built from the main activity in onCreate, so it exists before onCreateView inflates the page
     * layouts without a parent.
     */
    private LayoutInflater inflater;
    private LinearLayout blankLayout, pageIndicator, pageContainer;
    private ViewPagerAdapter pagerAdapter;
    /**
     * When true, onDestroyView puts full screen back if bit 1 of fullScreenMode is set; search()
     * and setWantFullScreen can clear it.
     */
    private boolean wantFullScreen = true;
    /**
     * Still percent-encoded target taken from a Google Translate URL by checkTranslationPage.
     * While it is non-null, translatePage goes back to this address instead of starting a new
     * translation.
     */
    private String translatedUrl = null;
    private TextView translationTitle, nightText, contrastText, secretText,
            desktopText, fullScreenText, vpnText;
    /**
     * Package visible because the normal and scroll capture listeners create and show it, and
     * their tasks dismiss it and set it back to null.
     */
    LoadingDialog loadingDialog;
    /**
     * The tab's web view size taken in onCreate, and only when a web view is present;
     * captureWebViewBitmap sizes its bitmap from these.
     */
    private int pageWidth, pageHeight;
    private View rootView;
    /**
     * Snapshots of the stored night and contrast flags read in onCreate; the toggles write the
     * negation of these values and the labels and long-click check use them.
     */
    private boolean nightMode, contrastMode;

    /**
     * Added to the pager in onCreateView and removed in onDestroyView.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Highlights the indicator dot for the selected page. The loop stops early if the dots
        // have not been added yet, since onActivityCreated adds them after the adapter is filled.
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                View child = pageIndicator.getChildAt(i);
                if (child == null) break;
                child.setBackgroundResource(position == i ? R.drawable.pager_paged : R.drawable.pager_page);
            }
        }
    };

    /**
     * Offers three capture modes. Each row gets its own listener holding this fragment, the tab's
     * web view, one shared CaptureActivity intent and the dialog, so the listener can close the
     * dialog and its task can add extras to the intent and start the activity.
     */
    private void showCaptureDialog() {
        Dialog dialog = new Dialog(activeInstance);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.capture_dialog);
        // Applies the app's custom typeface to the dialog's view tree only when one has been
        // loaded.
        if (customTypeface != null) BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), customTypeface);
        dialog.setCancelable(true);
        Intent intent = new Intent(activeInstance, CaptureActivity.class);
        // Read once and kept by each listener; the tasks still read night and contrast state from
        // the static currentFragment when they run.
        AppState webView = currentFragment.webView;
        ((LinearLayout) dialog.findViewById(R.id.content1)).setOnClickListener(new CaptureNormalListener(this, webView, intent, dialog));
        ((LinearLayout) dialog.findViewById(R.id.content2)).setOnClickListener(new CaptureScrollListener(this, webView, intent, dialog));
        ((LinearLayout) dialog.findViewById(R.id.content3)).setOnClickListener(new CaptureShareListener(this, webView, intent, dialog));
        dialog.show();
    }

    /**
     * Enables the translation button once the page language is known. It asks the page for the
     * lang attribute of its root element and then picks between translate mode and cancel mode.
     */
    private void checkTranslationPage() {
        BrowserMenuFragment menu = this;
        currentFragment.webView.post(new Runnable() {
            @Override
            public void run() {
                currentFragment.webView.evaluateJavascript("(function() {return document.documentElement.lang;})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String lang) {
                        // The script result arrives as a JSON string, so the quotes and any region
                        // suffix after '-' are stripped: "en-US" becomes en. For Chinese the value
                        // must also contain the device country, so zh-TW is not a match on a
                        // device set to CN.
                        if (lang.replaceAll("\"|-.*", "").equals(BrowserViewUtils.locale.getLanguage())
                                && (!lang.contains("zh") || lang.contains(BrowserViewUtils.locale.getCountry()))) {
                            // Captures the u parameter of a Google Translate URL, still
                            // percent-encoded; translatePage decodes it later. Because .* is
                            // greedy, the group runs up to the last '&' in the URL.
                            Pattern pattern = Pattern.compile("^https://translate\\.google.*&u=(.*)&");
                            Matcher matcher = pattern.matcher(currentFragment.getCurrentUrl());
                            // A page already in the device language that is not a translate URL
                            // returns here, so the button keeps its dimmed look and gets no
                            // listener.
                            if (!matcher.find()) return;
                            translatedUrl = matcher.group(1);
                            translationTitle.setText(getString(R.string.translation_cancel));
                        }
                        // Reached when the language differs from the device (the button will
                        // translate) or when a translate URL was found (the button will cancel).
                        translationButton.setOnClickListener(menu);
                        translationButton.setAlpha(1f);
                    }
                });
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 70 into a temp file made by File.createTempFile and
     * returns its absolute path. It returns null for a null bitmap or when writing fails. The
     * bitmap is handed to BitmapUtils.recycle on both paths, so callers must not use it
     * afterwards.
     */
    private String saveBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        try {
            File file = File.createTempFile("temp_", ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
            // The file is only removed when the VM exits, so the path stays readable for the
            // activity that receives it.
            file.deleteOnExit();
            BitmapUtils.recycle(bitmap);
            return file.getAbsolutePath();
        } catch (IOException e) {
            BitmapUtils.recycle(bitmap);
            return null;
        }
    }

    // setNight: 0 = as shown, 1 = night filter, 2 = contrast filter
    String captureWebView(WebView webView, int setNight) {
        // Measuring with UNSPECIFIED specs keeps the measured size from being bounded by the
        // parent. Laying the web view out at that size before drawing lets the canvas receive the
        // whole laid-out page rather than only the part on screen.
        webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        int origW = webView.getMeasuredWidth(), origH = webView.getMeasuredHeight();
        webView.layout(0, 0, origW, origH);
        // BitmapUtils.fitSize gets the limits 4000 and 40000 and returns the target width and
        // height. scaleX and scaleY then map the laid-out size into it: a target of 864 by 40000
        // for a 1080 by 50000 page gives 0.8 on both axes.
        int[] size = BitmapUtils.fitSize(origW, origH, 4000, 40000);
        int targetW = size[0], targetH = size[1];
        float scaleX = (float) targetW / origW;
        float scaleY = (float) targetH / origH;

        // RGB_565 stores two bytes per pixel and no alpha, which keeps a tall page bitmap at half
        // the size of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        ThemeApplier applier = new ThemeApplier();

        canvas.scale(scaleX, scaleY);
        webView.draw(canvas);
        if (setNight > 0) {
            Paint paint = setNight == 1 ? applier.createPaint(true) : applier.createPaint(false, true);
            // Draws the bitmap onto itself through the ThemeApplier paint, so night (1) or
            // contrast (2) is applied to what was just rendered.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        String path = saveBitmap(bitmap);
        // Detaches the canvas from the bitmap, which saveBitmap has already passed to recycle.
        canvas.setBitmap(null);

        // Asks for a new layout so the web view goes back to the size its parent gives it after
        // the full-size layout above.
        webView.requestLayout();
        return path;
    }

    /**
     * Static and given the tab and flag as arguments, so it does not depend on a menu instance. It
     * edits the global block level stored as ads (0 means off, otherwise 20 to 100) and a per-site
     * allow entry, and shows the tab's and the total blocked counts. The level is stored only on
     * cancel, while the per-site switch writes to the ad database at once.
     */
    public static void showAdsDialog(BrowserFragment currentFragment, boolean hasWebView) {
        Dialog dialog = new Dialog(activeInstance);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ads_dialog);
        if (customTypeface != null) BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), customTypeface);
        dialog.setCancelable(true);
        SeekBar blockProgress = dialog.findViewById(R.id.block_ProgressBar);
        ProgressBar circleProgress = dialog.findViewById(R.id.circle_ProgressBar);
        TextView blockPercent = dialog.findViewById(R.id.blockPercent);
        TextView nowBlockCount = dialog.findViewById(R.id.nowCount),
                blockCount = dialog.findViewById(R.id.adsCount);
        settings.setThumbPreview(blockProgress, R.drawable.thum_red, 20);
        // Matches the host of an http or https URL: lowercase letters, digits, '_', '-' and '.',
        // up to 256 characters, ending at the first '/'. A URL with no slash after the host, an
        // uppercase host or a port does not match, and then no per-site state is read or written.
        Pattern pattern = Pattern.compile("^http[s]?://([a-z0-9_\\-.]{1,256})/");
        blockProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // The touch position sets the level as a percentage of the bar width: a
                        // touch 150 px into a 600 px bar gives 25. Values under 20 are ignored, so
                        // dragging cannot go below 20. For 100 or more the label shows 100%.
                        int progress = (int) (motionEvent.getX() / view.getWidth() * 100);
                        if (progress >= 20) {
                            blockProgress.setProgress(progress);
                            circleProgress.setProgress(progress);
                            if (progress < 100) {
                                blockPercent.setText(String.format(locale, "%d%%", progress));
                            } else {
                                blockPercent.setText(String.format(locale, "%d%%", 100));
                            }
                        }
                }
                // Consuming every event keeps the SeekBar's own touch handling from moving the
                // thumb; only the code above sets the progress.
                return true;
            }
        });
        ColorSwitch blockSwitch = dialog.findViewById(R.id.blockSwitch);
        blockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning blocking on restores the saved level: a saved 0 (off) becomes 100, and
                // anything under 20 is raised to 20.
                if (b) {
                    int progress = settings.getInt("ads", 100);
                    if (progress == 0) progress = 100;
                    else if (progress < 20) progress = 20;
                    blockProgress.setProgress(progress);
                    circleProgress.setProgress(progress);
                    blockProgress.setEnabled(true);
                    circleProgress.setEnabled(true);
                    blockPercent.setText(String.format(locale, "%d%%", progress));
                } else {
                    blockProgress.setProgress(0);
                    circleProgress.setProgress(0);
                    blockProgress.setEnabled(false);
                    circleProgress.setEnabled(false);
                    blockPercent.setText(String.format(locale, "%d%%", 0));
                }
            }
        });
        // Compares the bar with the saved level before saving, then stores the level, or 0 when
        // the switch is off, and calls loadAssets.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Turning the switch off sets the bar to 0, so with a saved 60 the request cache
                // flags are cleared and 0 is stored.
                if (settings.getInt("ads", 100) != blockProgress.getProgress()) {
                    RequestCache.clearFlags();
                }
                settings.putInt("ads", blockSwitch.isChecked() ? blockProgress.getProgress() : 0);
                loadAssets();
            }
        });
        String count;
        // The per-site row and the tab count appear only when a web page is showing.
        if (currentFragment != null && hasWebView) {
            String url = currentFragment.webView.getUrl();
            ColorSwitch nowBlock = dialog.findViewById(R.id.nowSwitch);
            View blank = (View) nowBlock.getParent();
            // For a site where BrowserFragment.isAllowedSite is true, the row holding the per-site
            // switch is hidden.
            if (BrowserFragment.isAllowedSite(url)) {
                blank.setVisibility(View.GONE);
            }
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String host = matcher.group(1);
                // An allowCount of 1 means the host is on the allow list, so the switch shows
                // blocking as off for this site.
                if (adDb.getCustomHelper().allowCount(host) == 1) nowBlock.setChecked(false);
                else nowBlock.setChecked(true);
            }
            // The listener is attached after the initial setChecked, so showing the stored state
            // does not write to the database.
            nowBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        String host = matcher.group(1);
                        // Switch on means block this host: turning it on deletes any allow entry,
                        // and turning it off adds one only when none exists, so the host is never
                        // added twice.
                        int blockStatus = adDb.getCustomHelper().allowCount(host);
                        if (b && blockStatus != 0)
                            adDb.getCustomHelper().deleteAllow(host);
                        else if (!b && blockStatus == 0)
                            adDb.getCustomHelper().addAllow(host);
                    }
                }
            });
            count = BrowserUtils.formatNumber(currentFragment.webView.blockedCount);
        } else {
            dialog.findViewById(R.id.nowBlock).setVisibility(View.GONE);
            dialog.findViewById(R.id.blank).setVisibility(View.GONE);
            // Without a web page the tab count is formatted zero, and the per-site row and its
            // spacer are hidden.
            count = BrowserUtils.formatNumber(0);
        }
        nowBlockCount.setText(count);
        int progress = settings.getInt("ads", 100);
        // When setChecked changes the switch state, the switch listener above sets the bar, ring
        // and label from the saved level.
        blockSwitch.setChecked(progress > 0);
        blockProgress.setEnabled(progress > 0);
        blockCount.setText(BrowserUtils.formatNumber(adsCount));
        dialog.show();
        // Saves the running total adsCount.
        settings.putInt("adsCount", adsCount);
    }

    /**
     * Captures only the visible viewport, at the size measured in onCreate. The Share capture uses this
     * path.
     */
    String captureWebViewBitmap(WebView webView, int setNight) {
        // The cover bitmap has the web view size taken in onCreate, and the drawing-cache image is
        // drawn at its top-left corner.
        Bitmap coverBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        Canvas canvasOfBitmap = new Canvas(coverBitmap);
        ThemeApplier applier = new ThemeApplier();
        // Night (1) and contrast (2) take the same drawing-cache bitmap and differ only in the
        // ThemeApplier paint; 0 draws it with no paint.
        if (setNight > 0) {
            Bitmap bitmap;
            Paint paint;
            if (setNight == 1) {
                bitmap = BrowserViewUtils.captureDrawingCache(webView);
                paint = applier.createPaint(true);
            } else {
                bitmap = BrowserViewUtils.captureDrawingCache(webView);
                paint = applier.createPaint(false, true);
            }
            canvasOfBitmap.drawBitmap(bitmap, 0, 0, paint);
        } else {
            Bitmap bitmap = BrowserViewUtils.captureDrawingCache(webView);
            canvasOfBitmap.drawBitmap(bitmap, 0, 0, null);
        }
        String path = saveBitmap(coverBitmap);
        canvasOfBitmap.setBitmap(null);
        webView.requestLayout();
        return path;
    }

    /**
     * Opens a slider set from the window's current brightness. The first button stores the choice;
     * the second puts back the starting value.
     */
    private void showBrightnessDialog() {
        Window window = activeInstance.getWindow();
        final float screenBright = window.getAttributes().screenBrightness;
        // A window brightness of -1 means the system default; Math.abs turns it into 100, so the
        // slider starts at 100 then, while 0.5 gives 50.
        int bright = (int) (Math.abs(screenBright) * 100);
        BrightnessDialog brightDialog = new BrightnessDialog(activeInstance, getString(R.string.bright));
        brightDialog.setValues(1, bright);
        brightDialog.setButtonListeners(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (brightDialog.isDefaultChecked()) {
                                                    // Storing -1 and applying it hands brightness back
                                                    // to the system.
                                                    settings.putFloat("bright", -1f);
                                                    BrowserViewUtils.setWindowBrightness(activeInstance, -1f);
                                                } else {
                                                    // The slider value is stored with 0.1 added: 40
                                                    // becomes 0.5.
                                                    settings.putFloat("bright", (brightDialog.getProgress() / 100f) + 0.1f);
                                                }
                                                brightDialog.dismiss();
                                            }
                                        }
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel reapplies the brightness that was read when the dialog opened.
                        BrowserViewUtils.setWindowBrightness(activeInstance, screenBright);
                        brightDialog.dismiss();
                    }
                });
        brightDialog.show();
        activeInstance.removeTransientTab();
    }

    /**
     * Flips the stored contrast flag. Night and contrast exclude each other, so turning contrast
     * on while night is on also writes night off. The activity then refreshes its tabs, reapplies
     * theme and padding, and clears transient tabs.
     */
    private void toggleContrastMode() {
        activeInstance.contrastMode = !contrastMode;
        if (!nightMode)
            settings.putBoolean("contrastMode", !contrastMode);
        else {
            settings.putBoolean("nightMode", false);
            settings.putBoolean("contrastMode", !contrastMode);
        }
        activeInstance.refreshTabViews();
        activeInstance.applyTheme(false);
        activeInstance.setViewPadding(false, !contrastMode);
        activeInstance.clearTransientTabs();
    }

    /**
     * Any open tunnel descriptor is closed before either branch. A running DNS VPN service is
     * stopped and its label cleared. Otherwise VpnService.prepare returns an intent while the user
     * has not yet approved this app as a VPN, which is started with request code 8888; a null
     * result means it is already approved, so the service starts at once.
     */
    private void toggleVpn() {
        Intent intent = new Intent(activeInstance, DNSVPNService.class);
        boolean running = isDnsVpnRunning();
        try {
            if (tunnelDescriptor != null) {
                tunnelDescriptor.close();
                tunnelDescriptor = null;
            }
        } catch (Exception ignored) {
        }
        if (running) {
            activeInstance.stopService(intent);
            settings.putBoolean("dnsVpn", false);
            vpnText.setText("");
        } else {
            Intent vpnIntent = VpnService.prepare(activeInstance);
            if (vpnIntent != null) {
                activeInstance.startActivityForResult(vpnIntent, 8888);
            } else {
                settings.putBoolean("dnsVpn", true);
                vpnText.setText("ON");
                activeInstance.startService(intent);
            }
        }
    }

    /**
     * fullScreenMode is a bit set: 1 turns full screen on, and 2 and 4 come from the topBarHide
     * and androidSoftHide boxes in showFullScreenDialog. Only bit 1 flips here: 6 becomes 7 and 7
     * becomes 6, and the other options are kept.
     */
    private void toggleFullScreen() {
        activeInstance.fullScreenMode = (activeInstance.fullScreenMode & 1) != 1 ?
                activeInstance.fullScreenMode | 1 : activeInstance.fullScreenMode & ~1;
        settings.putInt("fullScreenO", activeInstance.fullScreenMode);
        activeInstance.setFullScreenMode(activeInstance.fullScreenMode, false);
        activeInstance.clearTransientTabs();
    }

    /**
     * Without storage write permission it asks the activity to request it, passing the explanation
     * text and 2 (openLocker passes 1). Otherwise the upload screen opens in gallery mode with
     * multiple selection.
     */
    private void openGallery() {
        if (ContextCompat.checkSelfPermission(activeInstance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activeInstance.requestStoragePermission(getString(R.string.gallery_permission), 2);
        } else {
            Intent intent = new Intent(activeInstance, UploadActivity.class);
            intent.putExtra("gallery", true);
            intent.putExtra("multiple", true);
            startActivity(intent);
        }
    }

    private void openGame() {
        activeInstance.openNewTab("https://www.gamezop.com/?id=GAMEZOP_PARTNER_ID", false, true);
    }

    private void openLocker() {
        if (ContextCompat.checkSelfPermission(activeInstance, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activeInstance.requestStoragePermission(getString(R.string.locker_permission), 1);
        } else {
            startActivity(new Intent(activeInstance, LockerActivity.class));
        }
    }

    /**
     * Mirrors toggleContrastMode: it writes night as the negation of the stored value, and when
     * contrast was on it writes contrast off. The new night state goes to applyTheme and
     * setViewPaddingSingle.
     */
    private void toggleNightMode() {
        activeInstance.contrastMode = !nightMode;
        if (!contrastMode)
            settings.putBoolean("nightMode", !nightMode);
        else {
            settings.putBoolean("contrastMode", false);
            settings.putBoolean("nightMode", !nightMode);
        }
        activeInstance.refreshTabViews();
        activeInstance.applyTheme(!nightMode);
        activeInstance.setViewPaddingSingle(!nightMode);
        activeInstance.clearTransientTabs();
    }

    /**
     * Adjusts the night-mode body alpha, stored as nBright with a default of 0.65; the slider
     * starts at the stored value times 100, cut to an int.
     */
    private void showNightBrightDialog() {
        int bright = (int) (settings.getFloat("nBright", 0.65f) * 100);
        BrightnessDialog brightDialog = new BrightnessDialog(activeInstance, getString(R.string.nightBright));
        brightDialog.setValues(0, bright);
        brightDialog.setButtonListeners(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (brightDialog.isDefaultChecked()) {
                                                    settings.putFloat("nBright", 0.65f);
                                                    activeInstance.setBodyAlpha(0.65f);
                                                } else {
                                                    // The slider value is stored with 0.25 added: 40
                                                    // becomes 0.65.
                                                    settings.putFloat("nBright", (brightDialog.getProgress() / 100f) + 0.25f);
                                                }
                                                brightDialog.dismiss();
                                            }
                                        }
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel sets the body alpha back from the int starting value, divided by
                        // 100.
                        activeInstance.setBodyAlpha(bright / 100f);
                        brightDialog.dismiss();
                    }
                });
        brightDialog.show();
        activeInstance.removeTransientTab();
    }

    /**
     * Flips the shared pendingFlag, which also drives the desktop label and the check in
     * downloadVideo, and passes the new value to the activity.
     */
    private void toggleDesktopMode() {
        pendingFlag = !pendingFlag;
        activeInstance.applyTabRefresh(pendingFlag);
        activeInstance.clearTransientTabs();
    }

    /**
     * Starts the ZXing scanner with orientation unlocked; the scan result is delivered to the
     * activity passed to IntentIntegrator.
     */
    private void showQrDialog() {
        IntentIntegrator scan = new IntentIntegrator(activeInstance);
        scan.setOrientationLocked(false);
        scan.initiateScan();
    }

    private void search() {
        if (currentFragment != null) {
            activeInstance.openTabOverlay();
            // Stops onDestroyView from putting full screen back while the search overlay is in use.
            wantFullScreen = false;
        } else {
            Toast.makeText(activeInstance, getString(R.string.not_search), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Once perSecret is set, the secret flag flips at once. Otherwise an explanation dialog comes
     * first, with a checkbox labelled R.string.noConfirm. Confirming flips the flag and, when the
     * box is checked, stores perSecret so the dialog is skipped next time. The handler allows
     * getPerformCheck to return null.
     */
    private void toggleSecretMode() {
        if (settings.getBoolean("perSecret", false)) {
            settings.putBoolean("secretSwitch", !secretMode);
            activeInstance.updateSecretMode(true);
            activeInstance.clearTransientTabs();
        } else {
            MessageDialog messageDialog = new MessageDialog(activeInstance, getString(R.string.secret_ex));
            messageDialog.setCancelable(false);
            messageDialog.setButtonListeners(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     CheckBox box = messageDialog.getPerformCheck();
                                                     if (box != null) {
                                                         if (box.isChecked()) {
                                                             settings.putBoolean("perSecret", true);
                                                         }
                                                     }
                                                     settings.putBoolean("secretSwitch", !secretMode);
                                                     activeInstance.updateSecretMode(true);
                                                     activeInstance.clearTransientTabs();
                                                     messageDialog.dismiss();
                                                 }
                                             }
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            messageDialog.dismiss();
                        }
                    });
            messageDialog.show();
            // The checkbox text is set only after show().
            messageDialog.setPerformText(getString(R.string.noConfirm));
        }
    }

    private void openSecurity() {
        Intent intent = new Intent(activeInstance, SecurityActivity.class);
        // Started through the activity with request code 202, so the activity receives the result.
        activeInstance.startActivityForResult(intent, 202);
        activeInstance.clearTransientTabs();
    }

    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        // The current URL is sent only when a web page is showing; the theme is always sent, and
        // the request code is 201.
        if (currentFragment != null && hasWebView) {
            intent.putExtra("url", currentFragment.getCurrentUrl());
        }
        intent.putExtra("theme", activeInstance.themeMode);
        activeInstance.startActivityForResult(intent, 201);
        activeInstance.clearTransientTabs();
    }

    private void downloadVideo() {
        if (currentFragment.getCurrentUrl().matches("^https://[0-9a-z\\-.]{0,255}\\.facebook\\.com/.*")
                && !pendingFlag && userAgent.toLowerCase().contains("android")) {
            Toast.makeText(activeInstance, getString(R.string.facebook), Toast.LENGTH_LONG).show();
        } else {
            activeInstance.openDownloadPage();
            activeInstance.clearTransientTabs();
        }
    }

    /**
     * Calls setSaveNight on the web view and prints from its callback, using an A4, 72 dpi,
     * no-margin job named after the app.
     */
    private void printPage() {
        if (hasWebView && currentFragment != null) {
            currentFragment.webView.setSaveNight(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    PrintManager printManager = (PrintManager) activeInstance.getSystemService(Context.PRINT_SERVICE);
                    String jobName = activeInstance.getString(R.string.app_name) + " Document";
                    PrintAttributes printAttributes = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 72, 72))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                    printManager.print(jobName, currentFragment.webView.createPrintDocumentAdapter(jobName), printAttributes);
                }
            });
        }
    }

    /**
     * Edits bits 2 and 4 of fullScreenMode through two checkboxes. OK rebuilds the mode from bit 1
     * plus the checked boxes, stores it, and applies it only while bit 1 is on: a mode of 3 with
     * only the second box checked becomes 5.
     */
    private void showFullScreenDialog() {
        Dialog dialog = new Dialog(activeInstance);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fullscreen_dialog);
        if (customTypeface != null) {
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), customTypeface);
        }
        dialog.setCancelable(true);
        CheckBox checkBox = dialog.findViewById(R.id.topBarHide);
        CheckBox checkBox2 = dialog.findViewById(R.id.androidSoftHide);
        TextView imgView = dialog.findViewById(R.id.androidSoftHideText);
        if ((activeInstance.fullScreenMode & 2) == 2) {
            checkBox.setChecked(true);
        }
        // The second option can only be changed when settings.hasNoMenuKey() is true; otherwise it
        // is disabled and dimmed.
        if (settings.hasNoMenuKey()) {
            if ((activeInstance.fullScreenMode & 4) == 4) {
                checkBox2.setChecked(true);
            }
        } else {
            checkBox2.setEnabled(false);
            checkBox2.setAlpha(0.6f);
            imgView.setAlpha(0.6f);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox.setChecked(checkBox.isChecked());
            }
        });
        ((View) checkBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox.performClick();
            }
        });
        checkBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox2.setChecked(checkBox2.isChecked());
            }
        });
        ((View) checkBox2.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because performClick is called directly, the enabled check is what keeps a tap
                // on the row from changing the disabled box.
                if (checkBox2.isEnabled()) checkBox2.performClick();
            }
        });
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int fullScreenMode = (activeInstance.fullScreenMode & 1) == 1 ? 1 : 0;
                if (checkBox.isChecked()) fullScreenMode |= 2;
                if (checkBox2.isChecked()) fullScreenMode |= 4;
                activeInstance.fullScreenMode = fullScreenMode;
                settings.putInt("fullScreenO", fullScreenMode);
                if ((activeInstance.fullScreenMode & 1) == 1) {
                    activeInstance.setFullScreenMode(fullScreenMode, false);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reverses onCreateView and onActivityCreated: it lowers the activity's extraFragments count,
     * restores full screen unless wantFullScreen was cleared, removes the page listener and passes
     * the root view to BrowserUtils.recycleView.
     */
    @Override
    public void onDestroyView() {
        activeInstance.extraFragments--;
        if ((activeInstance.fullScreenMode & 1) == 1 && wantFullScreen)
            activeInstance.setFullScreenMode(activeInstance.fullScreenMode, false);
        menuPager.removeOnPageChangeListener(pageChangeListener);
        BrowserUtils.recycleView(rootView);
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the open page so the next menu opens on it.
        settings.putInt("menuPage", menuPager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu, container, false);
        // Raised here and lowered in onDestroyView, so the count stays paired with the menu's view
        // lifetime.
        activeInstance.extraFragments++;
        // Returning true consumes every touch that reaches the root, so taps on empty parts of the
        // menu do not reach views under it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        pageContainer = rootView.findViewById(R.id.container);
        pageIndicator = rootView.findViewById(R.id.indicator);
        blankLayout = rootView.findViewById(R.id.blank);
        exitView = rootView.findViewById(R.id.exit);
        settingView = rootView.findViewById(R.id.setting);
        // Uses the inflater cached in onCreate, which runs before onCreateView.
        pageOneView = this.inflater.inflate(R.layout.menu_one, null);
        pageTwoView = this.inflater.inflate(R.layout.menu_two, null);
        pagerAdapter = new ViewPagerAdapter();
        // Large screens reverse the page order and load a default of page 1 in onActivityCreated. This keeps the
        // same logical page first.
        if (!BrowserViewUtils.isRightToLeft()) {
            pagerAdapter.addView(pageOneView);
            pagerAdapter.addView(pageTwoView);
        } else {
            pagerAdapter.addView(pageTwoView);
            pagerAdapter.addView(pageOneView);
        }

        menuPager = rootView.findViewById(R.id.menuPager);
        menuPager.addOnPageChangeListener(pageChangeListener);
        // The listener is added before the adapter is set; its loop copes with the dots not
        // existing yet.
        menuPager.setAdapter(pagerAdapter);

        // Labels and buttons are looked up in the separately inflated page views rather than
        // rootView, since those pages join the hierarchy only through the pager.
        nightText = pageOneView.findViewById(R.id.night_text);
        contrastText = pageOneView.findViewById(R.id.contrast_text);
        secretText = pageOneView.findViewById(R.id.secret_text);
        desktopText = pageOneView.findViewById(R.id.desktop_text);
        fullScreenText = pageOneView.findViewById(R.id.fullscreen_text);

        nightModeView = pageOneView.findViewById(R.id.night_mode);
        contrastModeView = pageOneView.findViewById(R.id.contrast_mode);
        secretModeView = pageOneView.findViewById(R.id.secret_mode);
        desktopModeView = pageOneView.findViewById(R.id.desktop_mode);
        fullScreenView = pageOneView.findViewById(R.id.fullscreen);
        fullScreenImageView = pageOneView.findViewById(R.id.fullscreen_img);
        secretImageView = pageOneView.findViewById(R.id.secretImage);

        adButton = pageOneView.findViewById(R.id.adButton);
        captureButton = pageOneView.findViewById(R.id.captureButton);
        searchButton = pageOneView.findViewById(R.id.searchButton);
        securityButton = pageOneView.findViewById(R.id.securityButton);
        historyButton = pageOneView.findViewById(R.id.historyButton);
        translationButton = pageOneView.findViewById(R.id.translationButton);
        translationTitle = pageOneView.findViewById(R.id.translationTitle);

        galleryButton = pageOneView.findViewById(R.id.galleryButton);
        lockerButton = pageOneView.findViewById(R.id.lockerButton);
        imgDownButton = pageOneView.findViewById(R.id.imgDownButton);
        videoDownButton = pageOneView.findViewById(R.id.videoDownButton);

        vpnModeView = pageTwoView.findViewById(R.id.vpn_mode);
        vpnText = pageTwoView.findViewById(R.id.vpn_text);
        brightView = pageTwoView.findViewById(R.id.bright);
        gameView = pageTwoView.findViewById(R.id.gameButton);
        qrView = pageTwoView.findViewById(R.id.qrButton);
        printView = pageTwoView.findViewById(R.id.printButton);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In right-to-left layouts the pager's Y rotation is reset to 0, page 1 is the default
        // page, and two icons are mirrored by a 180 degree Y rotation.
        if (BrowserViewUtils.isRightToLeft()) {
            menuPager.setRotationY(0f);
            menuPager.setCurrentItem(settings.getInt("menuPage", 1), false);
            fullScreenImageView.setRotationY(180f);
            secretImageView.setRotationY(180f);
        } else {
            menuPager.setCurrentItem(settings.getInt("menuPage", 0), false);
        }
        // Each indicator dot is 7 dp square with 4 dp on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(settings.dpToPx(7), settings.dpToPx(7));
        params.setMargins(settings.dpToPx(4), 0, settings.dpToPx(4), 0);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ImageView child = new ImageView(activeInstance);
            child.setLayoutParams(params);
            child.setBackgroundResource(R.drawable.pager_page);
            pageIndicator.addView(child);
        }
        // Any onPageSelected from setCurrentItem above ran before the dots were added, so the
        // selected dot is set here.
        pageIndicator.getChildAt(menuPager.getCurrentItem()).setBackgroundResource(R.drawable.pager_paged);
        if ((activeInstance.fullScreenMode & 1) == 1) {
            // -1 temporarily leaves full screen while the menu is open. onDestroyView restores it.
            activeInstance.setFullScreenMode(-1, false);
        }
        blankLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the blank area outside the menu calls removeTransientTab and returns
                // false, leaving the event to other handlers.
                activeInstance.removeTransientTab();
                return false;
            }
        });
        // Night takes precedence over contrast for the labels, and both give the page container
        // the same background.
        if (nightMode) {
            pageContainer.setBackgroundColor(Color.parseColor("#ffffffff"));
            nightText.setText("ON");
        } else if (contrastMode) {
            pageContainer.setBackgroundColor(Color.parseColor("#ffffffff"));
            contrastText.setText("ON");
        }
        if (secretMode) {
            secretText.setText("ON");
        }
        if (pendingFlag) desktopText.setText("ON");
        if ((activeInstance.fullScreenMode & 1) == 1) fullScreenText.setText("ON");
        if (isDnsVpnRunning()) {
            vpnText.setText("ON");
        }
        settingView.setOnClickListener(this);
        exitView.setOnClickListener(this);
        nightModeView.setOnClickListener(this);
        contrastModeView.setOnClickListener(this);
        secretModeView.setOnClickListener(this);
        desktopModeView.setOnClickListener(this);
        fullScreenView.setOnClickListener(this);
        securityButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        adButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        lockerButton.setOnClickListener(this);
        vpnModeView.setOnClickListener(this);
        brightView.setOnClickListener(this);
        gameView.setOnClickListener(this);
        qrView.setOnClickListener(this);
        // Long-pressing night opens the dimming dialog only while night mode is on, but consumes
        // the long press either way.
        nightModeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (nightMode) showNightBrightDialog();
                return true;
            }
        });
        fullScreenView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showFullScreenDialog();
                return true;
            }
        });
        // The translation button starts dimmed and without a listener; checkTranslationPage may
        // enable it once the page language is known.
        translationButton.setAlpha(0.6f);
        // Page actions get listeners only when a web view is present; without one they are just
        // dimmed, so tapping them does nothing.
        if (hasWebView) {
            videoDownButton.setOnClickListener(this);
            imgDownButton.setOnClickListener(this);
            captureButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);
            printView.setOnClickListener(this);
            checkTranslationPage();
        } else {
            imgDownButton.setAlpha(0.6f);
            videoDownButton.setAlpha(0.6f);
            captureButton.setAlpha(0.6f);
            searchButton.setAlpha(0.6f);
            printView.setAlpha(0.6f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later method reads this static field, so it must be set before the views are
        // built.
        currentFragment = activeInstance.getCurrentTab();
        if (currentFragment != null && currentFragment.webView != null
                && !currentFragment.pagerAdapter.isCurrentPage()) {
            hasWebView = true;
            // The size is stored for captureWebViewBitmap.
            pageWidth = currentFragment.webView.getMeasuredWidth();
            pageHeight = currentFragment.webView.getMeasuredHeight();
        } else {
            hasWebView = false;
        }
        nightMode = settings.getBoolean("nightMode", false);
        contrastMode = settings.getBoolean("contrastMode", false);
        // Kept so onCreateView can inflate the page layouts from the activity context.
        inflater = LayoutInflater.from(activeInstance);
    }

    /**
     * Looks for DNSVPNService among running services by class name; Integer.MAX_VALUE asks for the
     * whole list.
     */
    public boolean isDnsVpnRunning() {
        ActivityManager manager = (ActivityManager) activeInstance.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DNSVPNService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Lets other code stop onDestroyView from restoring full screen.
     */
    public void setWantFullScreen(boolean wantFullScreen) {
        this.wantFullScreen = wantFullScreen;
    }

    /**
     * Chooses its mode from translatedUrl. When it is null, the current URL is wrapped in a Google
     * Translate address in the device language and passed to currentFragment.openTab. Otherwise
     * the current tab is closed and the decoded original URL is loaded in the previous web tab, or
     * in this tab when there is none.
     */
    public void translatePage() {
        if (translatedUrl == null) {
            String sysLang = BrowserViewUtils.locale.getLanguage();
            currentFragment.webView.post(new Runnable() {
                @Override
                public void run() {
                    String url = currentFragment.getCurrentUrl();
                    // The URL is percent-encoded, so an "&" in it stays inside the u parameter.
                    String transUrl = "https://translate.google.co.kr/translate?hl=" + sysLang + "&u=" + Uri.encode(url);
                    currentFragment.openTab(transUrl);
                }
            });
            Toast.makeText(activeInstance, getString(R.string.in_translation), Toast.LENGTH_LONG).show();
        } else {
            String url = translatedUrl;
            try {
                // Decodes the u value captured by checkTranslationPage; on
                // UnsupportedEncodingException the still-encoded value is kept.
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
            }
            // closeTab(false) runs before the previous tab is used, and the reload is skipped when
            // that tab already shows the original URL.
            BrowserFragment browserFragment = activeInstance.findPreviousWebTab();
            if (browserFragment != null) {
                activeInstance.closeTab(false);
                if (!browserFragment.getCurrentUrl().equals(url)) {
                    String finalUrl = url;
                    browserFragment.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            browserFragment.webView.loadUrl(finalUrl);
                        }
                    });
                }
            } else {
                String finalUrl = url;
                currentFragment.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        currentFragment.webView.loadUrl(finalUrl);
                    }
                });
            }
        }
        // Runs after both modes.
        activeInstance.clearTransientTabs();
    }

    @Override
    public void onClick(View view) {
        // Only views given this listener reach here, so page actions arrive only with a web view,
        // and the translation button only after checkTranslationPage wired it.
        switch (view.getId()) {
            case R.id.setting:
                openSettings();
                break;
            case R.id.exit:
                activeInstance.showExitDialog();
                break;
            case R.id.imgDownButton:
                activeInstance.openImagePage();
                break;
            case R.id.videoDownButton:
                downloadVideo();
                break;
            case R.id.night_mode:
                toggleNightMode();
                break;
            case R.id.contrast_mode:
                toggleContrastMode();
                break;
            case R.id.secret_mode:
                toggleSecretMode();
                break;
            case R.id.fullscreen:
                toggleFullScreen();
                break;
            case R.id.captureButton:
                showCaptureDialog();
                break;
            case R.id.securityButton:
                openSecurity();
                break;
            case R.id.vpn_mode:
                toggleVpn();
                break;
            case R.id.printButton:
                printPage();
                break;
            case R.id.galleryButton:
                openGallery();
                break;
            case R.id.lockerButton:
                openLocker();
                break;
            case R.id.desktop_mode:
                toggleDesktopMode();
                break;
            case R.id.bright:
                showBrightnessDialog();
                break;
            case R.id.qrButton:
                showQrDialog();
                break;
            case R.id.adButton:
                showAdsDialog(currentFragment, hasWebView);
                break;
            case R.id.searchButton:
                search();
                break;
            case R.id.translationButton:
                translatePage();
                break;
            case R.id.historyButton:
                activeInstance.openFooterPage();
                break;
            case R.id.gameButton:
                openGame();
                break;
        }
    }

}

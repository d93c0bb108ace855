/*
 * Runs the browser's page-capture flow under Robolectric with native graphics. A tab is opened on
 * a page, a row of the menu's capture dialog is tapped, and the intent that starts the viewer is
 * checked for its "way" extra (1, 2 or 3) and the JPEG file it names. The shadowed WebView gives
 * the page a real size, so the whole-page image (320 by 1200) differs from the on-screen one. The
 * share case runs the viewer, taps open, and feeds its result back to the browser to find the
 * image loaded as a data URL. A last test drives the viewer alone with a temp JPEG.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.belvavio.browses.web.AppState;

/** Page capture: the browser menu's three kinds, the viewer that shows them, and a share capture loaded back into the tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    @Before
    public void offlineAndConsented() {
        // Both prefs are written with commit, so they are stored before freshProcess runs.
        BrowserJobsTest.prefs().edit().putBoolean("autocompleteSwitch", false).putBoolean("terms0", true).commit();
        BrowserJobsTest.freshProcess();
    }

    /**
     * Robolectric's WebView has no content: it measures to nothing and takes no frame from its
     * parent's layout. A device's WebView measures to its page (as wide as the screen, taller when
     * nothing bounds it) and takes the frame its parent gives it.
     */
    @Implements(WebView.class)
    public static class ShadowSizedWebView extends ShadowWebView {
        /**
         * The WebView this shadow stands for; its measured size and frame are set through View's
         * own methods.
         */
        @RealObject
        WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // An UNSPECIFIED spec falls back to 320 wide or 1200 tall, and any other mode takes
            // the spec's size as is. So an unbounded height gives 1200, while a tab bounded to a
            // smaller height gets that smaller height.
            int width = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED ? 320 : View.MeasureSpec.getSize(widthSpec);
            int height = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED ? 1200 : View.MeasureSpec.getSize(heightSpec);
            // setMeasuredDimension is protected on View, so it is called by reflection.
            // View.measure throws if onMeasure never sets a measured size.
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, width), ReflectionHelpers.ClassParameter.from(int.class, height));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame on the real object, past ShadowWebView, so getWidth and
            // getHeight report the frame the parent laid out.
            return Shadow.directlyOn(real, View.class, "setFrame", ReflectionHelpers.ClassParameter.from(int.class, left),
                    ReflectionHelpers.ClassParameter.from(int.class, top), ReflectionHelpers.ClassParameter.from(int.class, right),
                    ReflectionHelpers.ClassParameter.from(int.class, bottom));
        }
    }

    /** A tab showing a page: the capture buttons act only on a page. */
    private static MainActivity browser() {
        BrowserJobsTest.prefs().edit().putBoolean("swipeSwitch", false).commit();
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.typeAndEnter(activity, "http://127.0.0.1:9/page");
        // The capture buttons act only on a page, so the load is finished before the activity is
        // returned.
        BrowserJobsTest.finishLoading(activity.getCurrentTab().webView);
        return activity;
    }

    /** Opens the browser menu's capture dialog and picks one of its three rows. */
    private static void capture(MainActivity activity, int row) {
        // The menu fragment tagged "k:20" is only looked up here. The menu button is tapped only
        // when the fragment is absent, so a second capture in one test does not tap the button
        // again.
        if (activity.getSupportFragmentManager().findFragmentByTag("k:20") == null)
            MainActivityTest.tap(activity.findViewById(R.id.menu_button));
        MainActivityTest.tap(activity.getSupportFragmentManager().findFragmentByTag("k:20").getView().findViewById(R.id.captureButton));
        // row is R.id.content1, content2 or content3, which the tests match to way 1, 2 and 3 in
        // the started intent.
        MainActivityTest.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(row));
        // Idling the main looper lets posted work run before the test reads the started
        // activities.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static File jpeg() throws Exception {
        // A 40 by 60 solid red bitmap at quality 70 gives the viewer a real JPEG to save and share
        // without any capture step.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("temp_", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        }
        return file;
    }

    private static int[] size(String jpeg) {
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile returns no bitmap but fills outWidth and outHeight.
        // The pair is the image's pixel size, or -1 twice if the file can't be decoded.
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(jpeg, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    private static CaptureActivity viewer(Intent intent) {
        // setup drives the viewer through create, start and resume with the given intent.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    @Config(shadows = ShadowSizedWebView.class)
    public void wholePageAndScrollCapturesOpenTheViewer() {
        MainActivity activity = browser();
        AppState web = activity.getCurrentTab().webView;
        // This offset of 120 must come back in the scroll capture's "scroll" extra.
        web.scrollTo(0, 120);
        capture(activity, R.id.content1);
        Intent whole = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the viewer is started", whole);
        assertEquals(CaptureActivity.class.getName(), whole.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing "way" extra fails the check rather than
        // matching.
        assertEquals(1, whole.getIntExtra("way", 0));
        // the whole page, not just the part on screen
        assertArrayEquals(new int[]{320, 1200}, size(whole.getStringExtra("capture")));

        capture(activity, R.id.content2);
        // getNextStartedActivity pops the queue, so this reads the scroll capture's intent, not
        // the whole-page one again.
        Intent scroll = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, scroll.getIntExtra("way", 0));
        assertEquals(120, scroll.getIntExtra("scroll", 0));
        assertEquals(web.getSettings().getUserAgentString(), scroll.getStringExtra("userAgent"));
        assertTrue(new File(scroll.getStringExtra("capture")).length() > 0);
    }

    @Test
    @Config(shadows = ShadowSizedWebView.class)
    public void shareCaptureComesBackAsAnImageInTheTab() throws Exception {
        MainActivity activity = browser();
        capture(activity, R.id.content3);
        // The share row starts the viewer for a result, so its intent sits in the for-result queue
        // rather than the plain one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the viewer is started for a result", started);
        assertEquals(200, started.requestCode);
        assertEquals(3, started.intent.getIntExtra("way", 0));
        File file = new File(started.intent.getStringExtra("capture"));
        // only the part on screen
        View page = activity.getCurrentTab().webView;
        // The JPEG matches the WebView's laid-out size. A height under 1200 shows that it is not
        // the unbounded whole-page measure.
        assertArrayEquals(new int[]{page.getWidth(), page.getHeight()}, size(file.getPath()));
        assertTrue(page.getHeight() < 1200);

        CaptureActivity viewer = viewer(started.intent);
        View open = viewer.findViewById(R.id.captureOpen);
        // The open button shows for way 3; the last test checks that it is gone for way 1.
        assertEquals(View.VISIBLE, open.getVisibility());
        MainActivityTest.tap(open);
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        String html = shadowOf(viewer).getResultIntent().getStringExtra("html");
        assertTrue(html.startsWith("data:image/jpeg;base64,"));
        // The text after the comma decodes to the file's exact bytes, so the tab gets the capture
        // unchanged.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Base64.decode(html.substring(html.indexOf(',') + 1), Base64.DEFAULT));

        // Hands the viewer's result back to MainActivity as if the viewer had returned, using the
        // intent the request went out with.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        boolean shown = false;
        // Every WebView in the window is searched, not only the current tab's. The capture counts
        // as shown if any WebView's last loadDataWithBaseURL data contains the data URL.
        for (android.webkit.WebView web : webViews(activity.getWindow().getDecorView())) {
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(html)) shown = true;
        }
        assertTrue("the capture is shown in the tab", shown);
    }

    private static java.util.List<android.webkit.WebView> webViews(View view) {
        java.util.List<android.webkit.WebView> found = new java.util.ArrayList<>();
        if (view instanceof android.webkit.WebView) found.add((android.webkit.WebView) view);
        // The loop runs only for ViewGroups, and the walk is depth first, so a parent comes before
        // its children.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found.addAll(webViews(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void viewerSavesAndSharesACaptureAndRefusesAMissingOne() throws Exception {
        File file = jpeg();
        // The downPath pref points saves at a "down" folder under the app's files dir, so the test
        // can list exactly what was written.
        File downloads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "down");
        downloads.mkdirs();
        BrowserJobsTest.prefs().edit().putString("downPath", downloads.getAbsolutePath()).commit();
        CaptureActivity viewer = viewer(new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("way", 1).putExtra("capture", file.getAbsolutePath()));
        // only a share capture can be handed back to the tab
        assertEquals(View.GONE, viewer.findViewById(R.id.captureOpen).getVisibility());

        MainActivityTest.tap(viewer.findViewById(R.id.captureSave));
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved[0].toPath()));
        // The toast names the saved file's absolute path.
        assertEquals(viewer.getString(R.string.capture_saved, saved[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        // a second save does not overwrite the first
        MainActivityTest.tap(viewer.findViewById(R.id.captureSave));
        // The second file must get a new name, so the folder then holds two files.
        assertEquals(2, downloads.listFiles().length);

        MainActivityTest.tap(viewer.findViewById(R.id.captureShare));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The share button starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI under the app's provider authority, not a file path.
        assertEquals("net.belvavio.browses.provider", stream.getAuthority());

        // A way 3 intent naming a file that was never made; the viewer must finish at once and
        // show the capture_failed toast.
        CaptureActivity missing = viewer(new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("way", 3).putExtra("capture", new File(downloads, "gone.jpg").getAbsolutePath()));
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());
    }
}

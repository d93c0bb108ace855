/*
 * Drives the gallery screen under Robolectric against a fake image index holding three images in
 * two folders, Camera and Trip. The screen first lists albums; tapping one loads its images in the
 * background, so helpers poll the main looper until the expected count arrives. Tests then pick
 * images and check the returned ClipData, the share intent, the full-screen preview, the text
 * editor request and the camera capture flow. The index Uri of a file comes from
 * UploadActivity.getImageUri, and picked and shared results are compared against it.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.belvavio.browses.edit.TextEditorActivity;
import net.belvavio.browses.model.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The gallery screen: albums of the device's image index, picking for an upload, share, camera, preview, text editor. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    private Application app;
    /**
     * The fake image index that the gallery queries; a file is only listed after it is added here.
     */
    private FakeMediaStore media;
    /**
     * Two images in DCIM/Camera and one in Pictures/Trip, which gives two albums.
     */
    private File a, b, c;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("value", Context.MODE_PRIVATE).edit().putBoolean("autocompleteSwitch", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installed before any activity is built, so the gallery's first query already sees the
        // fake index.
        media = FakeMediaStore.install();
        // The album of an image is the folder it lies in, so the two folders become the two album
        // tiles.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File trip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        a = image(camera, "a.jpg");
        b = image(camera, "b.jpg");
        c = image(trip, "c.png");
        media.add(a);
        media.add(b);
        media.add(c);
    }

    /**
     * Creates the folder if needed and writes three arbitrary bytes; these tests check names and
     * paths, never image content.
     */
    private static File image(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /**
     * Builds the gallery with the given intent and drains the main looper once, which is enough
     * for the album list to appear.
     */
    static UploadActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), UploadActivity.class);
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gvImage);
    }

    /**
     * Names of the grid's current items: albums while the album list is shown, images inside an
     * album.
     */
    private static List<String> shown(Activity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(activity).getAdapter().getCount(); i++)
            names.add(((ImageLoader) grid(activity).getAdapter().getItem(i)).getName());
        return names;
    }

    /** Taps the album tile of that folder and waits for its images. */
    static void openAlbum(Activity activity, String folder, int images) throws InterruptedException {
        GridView grid = grid(activity);
        int index = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((ImageLoader) grid.getAdapter().getItem(i)).getUrl().endsWith("/" + folder)) index = i;
        assertTrue("no album " + folder + " in " + shown(activity), index >= 0);
        grid.performItemClick(null, index, index);
        // Images load in the background, so the test polls for up to five seconds until the count
        // is reached.
        long end = System.currentTimeMillis() + 5000;
        while (grid.getAdapter().getCount() < images && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // A short extra wait and drain, so images that arrive late are also counted and the exact
        // count can be checked.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals(images, grid.getAdapter().getCount());
    }

    /**
     * Clicks each item with that name; image names are unique in these folders, so it is one
     * click.
     */
    static void tapImage(Activity activity, String name) {
        GridView grid = grid(activity);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((ImageLoader) grid.getAdapter().getItem(i)).getName().equals(name)) grid.performItemClick(null, i, i);
    }

    /**
     * Resolves the index Uri of a file, which is what picks and shares are compared against.
     */
    private Uri indexed(File file) {
        return UploadActivity.getImageUri(app, file);
    }

    @Test
    public void picksImagesOfAnAlbumInOrderForAWebUpload() throws Exception {
        MainActivityTest.start();
        UploadActivity activity = open(new Intent().putExtra("multiple", true));
        // Three images in two folders give two album tiles.
        assertEquals(2, grid(activity).getAdapter().getCount());
        ImageLoader cameraAlbum = (ImageLoader) grid(activity).getAdapter().getItem(0);
        assertEquals("Camera", new File(cameraAlbum.getUrl()).getName());
        // The album item carries its image count in getWidth: two for Camera.
        assertEquals("two images in the album", 2, cameraAlbum.getWidth());

        openAlbum(activity, "Camera", 2);
        // b is tapped before a, and the ClipData keeps that order: b first, a second.
        tapImage(activity, "b.jpg");
        tapImage(activity, "a.jpg");
        activity.findViewById(R.id.upload_upload_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ClipData clip = shadowOf(activity).getResultIntent().getClipData();
        assertEquals(2, clip.getItemCount());
        assertEquals(indexed(b), clip.getItemAt(0).getUri());
        assertEquals(indexed(a), clip.getItemAt(1).getUri());

        // one image only: a tap on another is ignored; back from the album returns to the albums
        activity = open(new Intent().putExtra("multiple", false));
        openAlbum(activity, "Camera", 2);
        tapImage(activity, "a.jpg");
        // In single mode the tap on b is ignored and a stays picked.
        tapImage(activity, "b.jpg");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back inside an album shows the two albums again instead of closing the screen.
        assertEquals(2, grid(activity).getAdapter().getCount());
        openAlbum(activity, "Camera", 2);
        activity.findViewById(R.id.upload_upload_button).performClick();
        clip = shadowOf(activity).getResultIntent().getClipData();
        assertEquals(1, clip.getItemCount());
        assertEquals(indexed(a), clip.getItemAt(0).getUri());

        // back before the album's images have come: only the albums stay
        activity = open(new Intent().putExtra("multiple", true));
        // Opens the first album and leaves it at once; images that arrive later must not replace
        // the album list.
        grid(activity).performItemClick(null, 0, 0);
        activity.onBackPressed();
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(2, grid(activity).getAdapter().getCount());

        // nothing picked: closes with no result
        activity = open(new Intent().putExtra("multiple", true));
        activity.findViewById(R.id.upload_upload_button).performClick();
        assertTrue(activity.isFinishing());
        // An upload with nothing picked finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void galleryFromTheMenuSharesPreviewsAndSendsImagesToTheTextEditor() throws Exception {
        MainActivity main = MainActivityTest.startPastFirstRun();
        MainActivityTest.tap(main.findViewById(R.id.menu_button));
        MainActivityTest.tap(main.findViewById(R.id.galleryButton));
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), gallery.getComponent().getClassName());
        UploadActivity activity = open(gallery);

        // share with nothing selected asks for a selection
        activity.findViewById(R.id.upload_share_button).performClick();
        // With no image selected, share shows a toast and opens no dialog.
        assertEquals(activity.getString(R.string.share_image_text), ShadowToast.getTextOfLatestToast());

        // an app that takes several images
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.photos";
        viewer.activityInfo.name = "com.example.photos.Share";
        viewer.activityInfo.applicationInfo = new ApplicationInfo();
        viewer.activityInfo.applicationInfo.packageName = "com.example.photos";
        viewer.nonLocalizedLabel = "Photos";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"), viewer);

        openAlbum(activity, "Camera", 2);
        tapImage(activity, "a.jpg");
        tapImage(activity, "b.jpg");
        activity.findViewById(R.id.upload_share_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView apps = dialog.findViewById(R.id.shareList);
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(null, 0, 0);
        // The share intent is started after background work, so the test polls for up to five
        // seconds.
        Intent share = null;
        long end = System.currentTimeMillis() + 5000;
        while (share == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("com.example.photos", share.getPackage());
        assertEquals("image/*", share.getType());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Shared images go out as content Uris from the app's file provider with read permission,
        // not as file Uris.
        assertEquals("content", streams.get(0).getScheme());
        assertEquals(app.getPackageName() + ".provider", streams.get(0).getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a long press shows the album full screen at that image
        grid(activity).getOnItemLongClickListener().onItemLongClick(grid(activity), null, 1, 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        ViewPager pager = preview.findViewById(R.id.silderBox);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        preview.cancel();

        // the selected images go to the text editor; its saved result reloads the albums
        activity.findViewById(R.id.upload_text_button).performClick();
        // The editor is started for a result and receives the picked images as file paths in tap
        // order, a first.
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextEditorActivity.class.getName(), editor.getComponent().getClassName());
        String[] paths = editor.getStringArrayExtra("imageUrl");
        assertEquals(2, paths.length);
        assertEquals(a.getAbsolutePath(), paths[0]);
        // An OK result with "result" true makes the screen reload; Camera is still the first of
        // two albums.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("result", true));
        ShadowLooper.idleMainLooper();
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertEquals("Camera", new File(((ImageLoader) grid(activity).getAdapter().getItem(0)).getUrl()).getName());
    }

    @Test
    public void cameraPhotoIsAddedToTheGallery() throws Exception {
        MainActivityTest.start();
        UploadActivity activity = open(new Intent().putExtra("multiple", true));
        // Granted before the tap, so the camera button goes straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.upload_camera_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Request code 200 identifies the capture when its result comes back.
        assertEquals(200, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String name = output.getLastPathSegment();
        // The output file is named from date and time: eight digits, underscore, six digits, .jpg.
        assertTrue(name, name.matches("\\d{8}_\\d{6}\\.jpg"));

        // the camera app writes the photo and returns
        File photo = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), name);
        // The test writes the photo itself at the requested output path; the capture result
        // carries no data intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        ImageLoader cameraAlbum = (ImageLoader) grid(activity).getAdapter().getItem(0);
        // After the capture the Camera album holds three images.
        assertEquals(3, cameraAlbum.getWidth());
        assertNotNull(indexed(photo));
        assertEquals("the newest photo is the album's cover", photo.getAbsolutePath(), cameraAlbum.getCacheKey());

        // a canceled capture changes nothing
        activity.findViewById(R.id.upload_camera_button).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // A canceled capture leaves the count at three and keeps the screen open.
        assertEquals(3, ((ImageLoader) grid(activity).getAdapter().getItem(0)).getWidth());
        assertFalse(activity.isFinishing());

        // the activity is recreated while the camera app is in front
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class,
                new Intent(app, UploadActivity.class).putExtra("multiple", true)).setup();
        controller.get().findViewById(R.id.upload_camera_button).performClick();
        capture = shadowOf(controller.get()).getNextStartedActivityForResult();
        output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), output.getLastPathSegment());
        // The screen is recreated between the capture request and its result, so the new instance
        // must still know the output path.
        controller.recreate();
        // The result is delivered to the new instance with the same request code 200, and the
        // photo must reach the image index.
        shadowOf(controller.get()).callOnActivityResult(200, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertNotNull(indexed(photo));
    }
}

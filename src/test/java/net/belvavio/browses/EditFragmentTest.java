/*
 * Exercises the image editor through the gallery screen. Each test starts the app, opens the
 * upload screen on one 120x80 blue JPEG indexed in a FakeMediaStore, opens the editor on it and
 * drives its controls by clicking views. Edits finish asynchronously, so waitFor polls view
 * visibility while pumping the main looper until the applied result shows. Saving writes one copy
 * into a Browser folder on external storage, which the tests decode to check its size and pixel
 * colors while the opened file stays as it was.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import net.belvavio.browses.edit.EditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The image editor the gallery opens on the last picked image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditFragmentTest {
    /**
     * Installed per test so the gallery finds the photo through the content resolver.
     */
    private FakeMediaStore media;
    private File photo;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("value", Context.MODE_PRIVATE).edit().putBoolean("autocompleteSwitch", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        media = FakeMediaStore.install();
        // The folder name Camera becomes the album name, since the fake store takes the parent
        // folder as the bucket.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        photo = new File(camera, "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        // A solid blue fill gives a color the filter test can tell apart from grey even after JPEG
        // compression.
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Indexed as the media scanner would, so the photo is the single image of the Camera
        // album.
        media.add(photo);
    }

    /**
     * Gives up after ten seconds of real time. Each pass sleeps 20 ms so background work can
     * progress, then runs main-looper tasks due within 500 ms of simulated time so posted UI
     * updates happen.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * With inJustDecodeBounds set, only the header is read, so width and height are filled in
     * without allocating pixels; the result is {width, height}.
     */
    private static int[] size(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    @Test
    public void rotateUndoRotateAndSaveACopyToTheGallery() throws Exception {
        MainActivityTest.start();
        UploadActivity activity = UploadActivityTest.open(new Intent().putExtra("multiple", true));
        UploadActivityTest.openAlbum(activity, "Camera", 1);
        UploadActivityTest.tapImage(activity, "beach.jpg");
        activity.findViewById(R.id.upload_edit_button).performClick();
        ShadowLooper.idleMainLooper();
        // The editor is found by the tag the app gives it; its removal later marks the editor as
        // closed.
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("u:10");
        assertTrue(editor instanceof EditFragment);
        // The image grid is hidden while the editor is shown; the end of the test checks that it
        // returns.
        assertEquals(View.GONE, UploadActivityTest.grid(activity).getVisibility());
        View root = editor.getView();

        root.findViewById(R.id.controlMenu).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.rotation).performClick();
        // The rotation is only applied once result is clicked, and rollback appears when the
        // applied image is ready.
        activity.findViewById(R.id.rotation_button).performClick();
        View result = root.findViewById(R.id.result);
        assertEquals(View.VISIBLE, result.getVisibility());
        result.performClick();
        View rollback = root.findViewById(R.id.rollback);
        waitFor("the rotated image", () -> rollback.getVisibility() == View.VISIBLE);

        // undo brings back the opened image alone
        rollback.performClick();
        waitFor("the undo", () -> rollback.getVisibility() == View.GONE);
        // Undo must not delete or replace the opened file.
        assertTrue("the opened file stays", photo.isFile());

        activity.findViewById(R.id.rotation_button).performClick();
        result.performClick();
        View save = root.findViewById(R.id.save);
        // Both rollback and save must show before save is clicked.
        waitFor("the rotated image", () -> rollback.getVisibility() == View.VISIBLE && save.getVisibility() == View.VISIBLE);
        save.performClick();
        waitFor("the editor to close", () -> activity.getSupportFragmentManager().findFragmentByTag("u:10") == null);

        File[] copies = new File(Environment.getExternalStorageDirectory(), "Browser").listFiles();
        assertNotNull(copies);
        // Exactly one file shows that the save wrote a single copy.
        assertEquals(1, copies.length);
        // turned a quarter: 120x80 becomes 80x120
        assertEquals(80, size(copies[0])[0]);
        assertEquals(120, size(copies[0])[1]);
        // A URI for the copy means the app inserted it into the media store, which
        // FakeMediaStore.insert records.
        assertNotNull("registered in the gallery", UploadActivity.getImageUri(activity, copies[0]));
        // The source image keeps its 120-pixel width.
        assertEquals(120, size(photo)[0]);
        assertEquals(View.VISIBLE, UploadActivityTest.grid(activity).getVisibility());
    }

    /** Opens the editor on the album's image as the gallery's edit button does. */
    private static View openEditor(UploadActivity activity) throws InterruptedException {
        UploadActivityTest.openAlbum(activity, "Camera", 1);
        UploadActivityTest.tapImage(activity, "beach.jpg");
        activity.findViewById(R.id.upload_edit_button).performClick();
        ShadowLooper.idleMainLooper();
        View root = activity.getSupportFragmentManager().findFragmentByTag("u:10").getView();
        android.widget.ImageView image = root.findViewById(R.id.midImage);
        // Waits until the editor's image view has a drawable, so edits act on the loaded image.
        waitFor("the image", () -> image.getDrawable() != null);
        return root;
    }

    private static File savedCopy(UploadActivity activity, View root) throws InterruptedException {
        // Clicks save, waits until the editor fragment is gone, and returns the one file in the
        // Browser folder; it fails if there are more or fewer.
        root.findViewById(R.id.save).performClick();
        waitFor("the editor to close", () -> activity.getSupportFragmentManager().findFragmentByTag("u:10") == null);
        File[] copies = new File(Environment.getExternalStorageDirectory(), "Browser").listFiles();
        assertEquals(1, copies.length);
        return copies[0];
    }

    @Test
    public void originalFilterAppliesTheUnfilteredImageAndAChosenFilterIsSaved() throws Exception {
        MainActivityTest.start();
        UploadActivity activity = UploadActivityTest.open(new Intent().putExtra("multiple", true));
        View root = openEditor(activity);
        root.findViewById(R.id.filterMenu).performClick();
        ShadowLooper.idleMainLooper();
        View rollback = root.findViewById(R.id.rollback);
        View result = root.findViewById(R.id.result);

        // a filter shown, then "Original": what is applied is the unfiltered image
        activity.findViewById(R.id.blackWhite).performClick();
        activity.findViewById(R.id.defaultValue).performClick();
        result.performClick();
        waitFor("the applied image", () -> rollback.getVisibility() == View.VISIBLE);
        android.widget.ImageView image = root.findViewById(R.id.midImage);
        // The shown bitmap must still be blue at (10,10); the margins of blue above 200 and red
        // below 40 leave room for JPEG error.
        int shownPixel = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10);
        assertTrue(Integer.toHexString(shownPixel), Color.blue(shownPixel) > 200 && Color.red(shownPixel) < 40);

        activity.findViewById(R.id.blackWhite).performClick();
        View save = root.findViewById(R.id.save);
        // Applying Original left save hidden, and previewing a filter does not show it either; it
        // appears only once the filtered image is applied.
        assertEquals(View.GONE, save.getVisibility());
        result.performClick();
        waitFor("the filtered image", () -> save.getVisibility() == View.VISIBLE);
        File copy = savedCopy(activity, root);
        Bitmap saved = BitmapFactory.decodeFile(copy.getAbsolutePath());
        assertEquals(120, saved.getWidth());
        int pixel = saved.getPixel(60, 40);
        // A grey pixel has nearly equal channels, so the center pixel's red and green must each be
        // within 8 of its blue.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8
                && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 8);
    }

    @Test
    public void resizeKeepsTheRatioAndRefusesTooSmallSizes() throws Exception {
        MainActivityTest.start();
        UploadActivity activity = UploadActivityTest.open(new Intent().putExtra("multiple", true));
        View root = openEditor(activity);
        root.findViewById(R.id.controlMenu).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.size).performClick();
        android.widget.EditText width = activity.findViewById(R.id.width_text);
        android.widget.EditText height = activity.findViewById(R.id.height_text);
        assertEquals("120 px", width.getText().toString());
        assertEquals("80 px", height.getText().toString());

        // With the ratio locked, setting the width to 60 recomputes the height as 60 × 80 / 120 =
        // 40.
        width.setText("60");
        assertEquals("40 px", height.getText().toString());
        View result = root.findViewById(R.id.result);
        // 60x40 is refused: the resize_text toast shows and nothing is applied, so rollback stays
        // hidden.
        result.performClick();
        waitFor("the refusal", () -> activity.getString(R.string.resize_text).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, root.findViewById(R.id.rollback).getVisibility());

        // with the ratio unlocked, a zero side is refused too
        activity.findViewById(R.id.size).performClick();
        // The lock control toggles the ratio lock, so both sides can be set on their own here.
        activity.findViewById(R.id.lock).performClick();
        width.setText("0");
        height.setText("80");
        // The expected toast text is the same as before, so only a rise in the count of shown
        // toasts proves that a new one appeared.
        final int shown = org.robolectric.shadows.ShadowToast.shownToastCount();
        result.performClick();
        waitFor("the refusal", () -> org.robolectric.shadows.ShadowToast.shownToastCount() > shown);
        assertEquals(activity.getString(R.string.resize_text), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Locks the ratio again for the final resize.
        activity.findViewById(R.id.lock).performClick();

        activity.findViewById(R.id.size).performClick();
        width.setText("240");
        // Doubling the width gives a height of 240 × 80 / 120 = 160, which the saved file must
        // match.
        assertEquals("160 px", height.getText().toString());
        result.performClick();
        waitFor("the resized image", () -> root.findViewById(R.id.rollback).getVisibility() == View.VISIBLE);
        File copy = savedCopy(activity, root);
        assertEquals(240, size(copy)[0]);
        assertEquals(160, size(copy)[1]);
    }
}

/*
 * Exercises the note editor end to end: it is started with an image path, given bold text and a
 * quote block, saved, listed in a fresh editor, reopened and saved again. Notes are checked as
 * JSON files in the cache directory's textEditor folder, one file per note named after its first
 * text. The helper walks find the editor's text blocks in layout order so the test can type into
 * them and read them back.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.belvavio.browses.edit.TextEditorActivity;
import net.belvavio.browses.widget.StyledEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The note editor the gallery sends images to: blocks, formatting, save, list and reopen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorActivityTest {
    @Before
    public void offline() {
        // commit() stores the setting synchronously before the first activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
    }

    /**
     * Depth-first walk, so editors come back in layout order: the first text block at index 0, the
     * quote after it.
     */
    private static List<StyledEditText> editors(View view, List<StyledEditText> into) {
        if (view instanceof StyledEditText) into.add((StyledEditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            editors(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    private static File[] saved(Activity activity) {
        // listFiles returns null when the folder does not exist yet; an empty array stands in so
        // callers can take its length.
        File[] files = new File(activity.getCacheDir(), "textEditor").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void noteWithAnImageIsSavedListedAndReopened() throws Exception {
        MainActivityTest.start();
        Context app = RuntimeEnvironment.getApplication();
        // A 40x30 red PNG in the app's external files folder serves as the image handed to the
        // editor.
        File image = new File(app.getExternalFilesDir(null), "photo.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // as the gallery's text button starts it
        Intent intent = new Intent(app, TextEditorActivity.class).putExtra("imageUrl", new String[]{image.getAbsolutePath()});
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        LinearLayout blocks = editor.findViewById(R.id.editLayout);
        // The editor starts with two blocks, the image first and a text block after it.
        assertEquals(2, blocks.getChildCount());
        assertTrue(blocks.getChildAt(0) instanceof ImageView);
        StyledEditText text = (StyledEditText) editors(blocks, new ArrayList<>()).get(0);
        text.requestFocus();
        // Robolectric's activity does not follow view focus: tell it, as the window would
        shadowOf(editor).setCurrentFocus(text);
        text.setText("Shopping list");
        // Characters 0 to 8 cover "Shopping", the range the bold span must keep after reopening.
        text.setSelection(0, 8);
        editor.findViewById(R.id.textBold).performClick();
        assertEquals("bold on the selection", 1, text.getText().getSpans(0, 8, StyleSpan.class).length);
        editor.findViewById(R.id.addQuote).performClick();
        List<StyledEditText> all = editors(blocks, new ArrayList<>());
        // The quote adds a second text block, so the walk now finds two editors.
        assertEquals(2, all.size());
        all.get(1).setText("bread and milk");

        editor.findViewById(R.id.saveNote).performClick();
        // Saving finishes the activity with RESULT_OK and a true "result" extra.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("result", false));
        File[] files = saved(editor);
        assertEquals(1, files.length);
        // The file name comes from the first text block plus ".json".
        assertEquals("Shopping list.json", files[0].getName());
        String first = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The saved JSON names the span class, showing the formatting was written along with the
        // text.
        assertTrue(first, first.contains("StyleSpan"));

        // a new editor lists the note and reopens it as it was
        TextEditorActivity again = Robolectric.buildActivity(TextEditorActivity.class, new Intent(app, TextEditorActivity.class)).setup().get();
        again.findViewById(R.id.openNote).performClick();
        // The dialog lists note names without the ".json" extension.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = list.getListView();
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Shopping list", names.getAdapter().getItem(0));
        // A null view is passed; the dialog's item handler is driven by the position alone.
        names.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        blocks = again.findViewById(R.id.editLayout);
        // Reopened: the image, the text block and the quote block.
        assertEquals(3, blocks.getChildCount());
        Bitmap shown = ((BitmapDrawable) ((ImageView) blocks.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // stored as a JPEG: red within its rounding
        int pixel = shown.getPixel(20, 15);
        // Pixel (20,15) is the centre of the 40x30 image; each channel gets a margin because the
        // stored image is lossy.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        all = editors(blocks, new ArrayList<>());
        assertEquals("Shopping list", all.get(0).getText().toString());
        assertEquals("bread and milk", all.get(1).getText().toString());
        Editable reopened = all.get(0).getText();
        StyleSpan[] bold = reopened.getSpans(0, reopened.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(0, reopened.getSpanStart(bold[0]));
        assertEquals(8, reopened.getSpanEnd(bold[0]));

        // saved again, the reopened note is replaced rather than copied
        all.get(1).setText("bread, milk and eggs");
        again.findViewById(R.id.saveNote).performClick();
        files = saved(again);
        // Still one file: saving a reopened note writes over its own file.
        assertEquals(1, files.length);
        assertNotNull(files[0]);
        String json = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(json, json.contains("bread, milk and eggs"));
    }
}

/*
 * Turns a column of views inside editLayout into a note that can be styled, saved and reopened.
 * Views are never built here: every block, whether added by a button, handed over as an image path
 * or read from a saved file, becomes a RichTextState that goes to store.populateViews together
 * with the shared watcher. Text styling works in two ways. With a selection, spans are added or
 * cut directly. With no selection, flags on the focused StyledEditText are toggled, and the
 * watcher then turns those flags into spans as the user types. Saving discards the store's earlier
 * states and captures each child view in order.
 */
package net.belvavio.browses.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.HistoryEntry;
import net.belvavio.browses.utils.BitmapUtils;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.StyledEditText;

/**
 * Rich-text note editor. A note is a column of blocks (text, quoted, boxed and dotted-box text,
 * 「 」 bracket text, images and divider lines) that TextEditorStore builds, saves as JSON and
 * reads back. Started with the extra "imageUrl" (String[] of image paths) to begin a note with
 * those images; returns RESULT_OK with the extra "result" = true once a note is saved.
 */
public class TextEditorActivity extends Activity {
    /**
     * The kind numbers index formatButtons and pick the branch in isOn, setOn, newSpan and
     * matches. SIZE is the default branch of every switch, and the loops run from BOLD to SIZE, so
     * any new kind must go before SIZE.
     */
    private static final int BOLD = 0, ITALIC = 1, UNDERLINE = 2, STRIKE = 3, COLOR = 4, SIZE = 5;
    /** Default text colour of the blocks (as set by TextEditorStore) and the highlight colour. */
    private static final int TEXT_COLOR = Color.parseColor("#231815");
    /**
     * Also passed to setMargin for the bracket block, and used for the buttons of active styles.
     */
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#2E7DDB");
    /** Point sizes kept in StyledEditText: 9 is the blocks' default, LARGE_PT the enlarged text. */
    private static final int DEFAULT_PT = 9, LARGE_PT = 22;

    /**
     * Owns the block states and the saved files. Its item list is cleared before each save and
     * each open.
     */
    private TextEditorStore store;
    private LinearLayout editLayout;
    private ScrollView scrollView;
    private LinearLayout textBar;
    private LinearLayout blockBar;
    /**
     * Filled in the order of formatIds, so index i is the button of kind i.
     */
    private TextView[] formatButtons;
    /** The image or divider block picked for deletion. */
    private View selectedBlock;
    /** The saved file of the note that was opened, replaced when the note is saved again. */
    private String openedPath;
    /**
     * Taken from MainActivity.settings and used here for the dp and sp to pixel conversions.
     */
    private BrowserUtils settings;

    /**
     * Gives newly typed text the styles switched on in the formatting bar while nothing was
     * selected.
     */
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only insertions count. A deletion or replacement with count 0 adds nothing.
            View focus = getCurrentFocus();
            if (count <= 0 || !(focus instanceof StyledEditText)) return;
            StyledEditText edit = (StyledEditText) focus;
            // Every block shares this one watcher, so changes from any block other than the
            // focused one are ignored.
            if (edit.getText() != s) return;
            Editable text = edit.getText();
            // A span is added for each active kind, covering only the inserted range. Example:
            // with bold on, typing "a" at offset 5 adds a StyleSpan over 5 to 6.
            // EXCLUSIVE_EXCLUSIVE stops the span from growing, so each insertion gets its own
            // spans.
            int end = start + count;
            for (int kind = BOLD; kind <= SIZE; kind++) {
                if (isOn(edit, kind)) text.setSpan(newSpan(kind, edit), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    public TextEditorActivity() {
        BrowserViewUtils.applyLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the layout inflates
        // with the default theme.
        setTheme(R.style.AppThemeWhite);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_editor);
        settings = MainActivity.settings;
        editLayout = findViewById(R.id.editLayout);
        scrollView = findViewById(R.id.editScroll);
        textBar = findViewById(R.id.textBar);
        blockBar = findViewById(R.id.blockBar);
        // The store gets editLayout, and populateViews appends the block views to it.
        store = new TextEditorStore(this, editLayout);
        // The typeface is applied to the whole decor view after the content is set, so every
        // inflated text view gets it.
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(getWindow().getDecorView(), MainActivity.customTypeface);

        findViewById(R.id.backBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.saveNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        findViewById(R.id.openNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavedNotes();
            }
        });

        // The order of these ids must follow BOLD to SIZE, because the loop index becomes the kind
        // handed to toggleFormat.
        int[] formatIds = {R.id.textBold, R.id.textItalic, R.id.textUnderline, R.id.textStrike, R.id.textColor, R.id.textSize};
        formatButtons = new TextView[formatIds.length];
        for (int i = 0; i < formatIds.length; i++) {
            final int kind = i;
            formatButtons[i] = findViewById(formatIds[i]);
            formatButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFormat(kind);
                }
            });
        }

        findViewById(R.id.blockDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an image or divider can be selectedBlock. selectBlock(null) then hides the
                // block bar.
                if (selectedBlock != null) editLayout.removeView(selectedBlock);
                selectBlock(null);
            }
        });

        findViewById(R.id.addText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBlock(textBlock("net.belvavio.CustomEditText"));
            }
        });
        findViewById(R.id.addQuote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quote, box and dot blocks share the LinearLayout kind name. They differ only
                // in the value given to setBold: null, false or true.
                RichTextState state = textBlock(LinearLayout.class.getName());
                state.setBold(null);
                addBlock(state);
            }
        });
        findViewById(R.id.addBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichTextState state = textBlock(LinearLayout.class.getName());
                state.setBold(false);
                addBlock(state);
            }
        });
        findViewById(R.id.addDot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RichTextState state = textBlock(LinearLayout.class.getName());
                state.setBold(true);
                addBlock(state);
            }
        });
        findViewById(R.id.addBracket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bracket block uses the RelativeLayout kind name and gets HIGHLIGHT_COLOR
                // through setMargin.
                RichTextState state = textBlock(RelativeLayout.class.getName());
                state.setMargin(HIGHLIGHT_COLOR);
                addBlock(state);
            }
        });
        findViewById(R.id.addLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The divider block has no text. It is the FrameLayout kind, with alignment 1, a 2
                // dp indent and CENTER_VERTICAL given through setSize.
                RichTextState state = new RichTextState();
                state.setFontName(FrameLayout.class.getName());
                state.setAlignment(1);
                state.setIndent(settings.dpToPx(2));
                state.setSize(Gravity.CENTER_VERTICAL);
                addBlock(state);
            }
        });

        // The note starts with the images handed over, then a text block.
        String[] paths = getIntent().getStringArrayExtra("imageUrl");
        // Paths that decodeForScreen cannot read are skipped, so the note holds fewer images than
        // paths.
        ArrayList<RichTextState> blocks = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                Bitmap bitmap = decodeForScreen(path);
                if (bitmap == null) continue;
                RichTextState state = new RichTextState();
                state.setFontName(ImageView.class.getName());
                state.setSize(Gravity.CENTER_HORIZONTAL);
                state.setImage(bitmap);
                // The bitmap is recycled right after setImage, so the block must not draw from
                // this bitmap object later.
                BitmapUtils.recycle(bitmap);
                blocks.add(state);
            }
        }
        // A text block always ends the first note, even when no images were passed.
        blocks.add(textBlock("net.belvavio.CustomEditText"));
        store.populateViews(blocks, editLayout, watcher);
    }

    /** A text block of the given kind (the name TextEditorStore.populateViews matches on). */
    private RichTextState textBlock(String kind) {
        // Starts as empty text. WRAP_CONTENT goes to setColor and START|TOP gravity goes to
        // setSize, as populateViews expects for text blocks.
        RichTextState state = new RichTextState();
        state.captureSpans(new SpannableStringBuilder(""));
        state.setFontName(kind);
        state.setColor(ViewGroup.LayoutParams.WRAP_CONTENT);
        state.setLineSpacing(0f);
        state.setSize(Gravity.START | Gravity.TOP);
        return state;
    }

    /** Appends one block at the end of the note and moves the cursor into it. */
    private void addBlock(RichTextState state) {
        // The child count is taken first, because populateViews may add no view. The new block is
        // only picked when the count grew.
        int before = editLayout.getChildCount();
        ArrayList<RichTextState> one = new ArrayList<>();
        one.add(state);
        store.populateViews(one, editLayout, watcher);
        if (editLayout.getChildCount() > before) {
            View added = editLayout.getChildAt(editLayout.getChildCount() - 1);
            // Image and divider blocks contain no editor, so focus stays where it was for them.
            StyledEditText edit = findEditor(added);
            if (edit != null) edit.requestFocus();
        }
        // Posted so the scroll runs after the new child is laid out. Scrolling at once would use
        // the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private StyledEditText findEditor(View v) {
        // Searches depth first and returns the first StyledEditText found, because wrapped blocks
        // hold their editor inside a layout.
        if (v instanceof StyledEditText) return (StyledEditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                StyledEditText edit = findEditor(group.getChildAt(i));
                if (edit != null) return edit;
            }
        }
        return null;
    }

    /** Decodes an image scaled down to about the screen width. */
    private Bitmap decodeForScreen(String path) {
        // The first pass reads only the size. A zero or negative size means the file could not be
        // decoded, and null is returned.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || bitmap.getWidth() <= maxWidth) return bitmap;
        // The height bound is Integer.MAX_VALUE, so only the width limits the fitted size.
        int[] size = BitmapUtils.fitSize(bitmap.getWidth(), bitmap.getHeight(), maxWidth, Integer.MAX_VALUE);
        Bitmap scaled = BitmapUtils.scale(bitmap, size[0], size[1]);
        // scale may return the same bitmap, so the original is recycled only when a new one was
        // made.
        if (scaled != bitmap) BitmapUtils.recycle(bitmap);
        return scaled;
    }

    /** A text block was tapped: the formatting bar shows, with the block's typing styles. */
    public void onTextClick() {
        // Any selected image or divider is cleared first, then the buttons are synced to the
        // focused block's typing flags.
        selectBlock(null);
        textBar.setVisibility(View.VISIBLE);
        View focus = getCurrentFocus();
        if (focus instanceof StyledEditText) updateFormatButtons((StyledEditText) focus);
    }

    /** Makes an image block selectable for deletion. */
    public void registerImage(ImageView image) {
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBlock(v);
            }
        });
    }

    /** A divider line block was tapped: it is selected for deletion. */
    public void standRecycle(View view) {
        selectBlock(view);
    }

    private void selectBlock(View block) {
        // The previous block gets its full opacity back before another one is dimmed. Selecting
        // hides the text bar, but clearing does not show it again.
        if (selectedBlock != null) selectedBlock.setAlpha(1f);
        selectedBlock = block;
        if (block != null) {
            block.setAlpha(0.5f);
            textBar.setVisibility(View.GONE);
            blockBar.setVisibility(View.VISIBLE);
        } else {
            blockBar.setVisibility(View.GONE);
        }
    }

    /**
     * COLOR counts as on for any colour other than TEXT_COLOR, and SIZE for any point size other
     * than 9, not just the values setOn writes.
     */
    private boolean isOn(StyledEditText edit, int kind) {
        switch (kind) {
            case BOLD: return edit.isBold();
            case ITALIC: return edit.isItalic();
            case UNDERLINE: return edit.isUnderLine();
            case STRIKE: return edit.isStrike();
            case COLOR: return edit.getColor() != TEXT_COLOR;
            default: return edit.getFontPt() != DEFAULT_PT;
        }
    }

    /**
     * COLOR and SIZE switch between exactly two values: HIGHLIGHT_COLOR or TEXT_COLOR, and
     * LARGE_PT or DEFAULT_PT.
     */
    private void setOn(StyledEditText edit, int kind, boolean on) {
        switch (kind) {
            case BOLD: edit.setBold(on); break;
            case ITALIC: edit.setItalic(on); break;
            case UNDERLINE: edit.setUnderLine(on); break;
            case STRIKE: edit.setStrike(on); break;
            case COLOR: edit.setColor(on ? HIGHLIGHT_COLOR : TEXT_COLOR); break;
            default: edit.setFontSize(on ? LARGE_PT : DEFAULT_PT); break;
        }
    }

    /**
     * A colour span keeps the editor's own non-default colour. Only with the default colour does
     * it fall back to the highlight colour. The size span gets LARGE_PT already converted from sp
     * to pixels.
     */
    private Object newSpan(int kind, StyledEditText edit) {
        switch (kind) {
            case BOLD: return new StyleSpan(Typeface.BOLD);
            case ITALIC: return new StyleSpan(Typeface.ITALIC);
            case UNDERLINE: return new UnderlineSpan();
            case STRIKE: return new StrikethroughSpan();
            case COLOR: return new ForegroundColorSpan(edit.getColor() != TEXT_COLOR ? edit.getColor() : HIGHLIGHT_COLOR);
            default: return new AbsoluteSizeSpan(settings.spToPx(LARGE_PT));
        }
    }

    /**
     * COLOR and SIZE match a span of any colour or size. A combined BOLD_ITALIC StyleSpan matches
     * neither BOLD nor ITALIC.
     */
    private boolean matches(Object span, int kind) {
        switch (kind) {
            case BOLD: return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD;
            case ITALIC: return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.ITALIC;
            case UNDERLINE: return span instanceof UnderlineSpan;
            case STRIKE: return span instanceof StrikethroughSpan;
            case COLOR: return span instanceof ForegroundColorSpan;
            default: return span instanceof AbsoluteSizeSpan;
        }
    }

    /**
     * Makes a new span with the same value for the part that stays styled. Underline and
     * strikethrough spans carry no value, so kind picks which one to create.
     */
    private Object copySpan(Object span, int kind) {
        if (span instanceof ForegroundColorSpan) return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
        if (span instanceof AbsoluteSizeSpan) return new AbsoluteSizeSpan(((AbsoluteSizeSpan) span).getSize());
        if (span instanceof StyleSpan) return new StyleSpan(((StyleSpan) span).getStyle());
        return kind == UNDERLINE ? new UnderlineSpan() : new StrikethroughSpan();
    }

    /**
     * Toggles a style on the selected text of the focused block; with no selection it toggles the
     * style for the text typed next.
     */
    private void toggleFormat(int kind) {
        View focus = getCurrentFocus();
        if (!(focus instanceof StyledEditText)) return;
        StyledEditText edit = (StyledEditText) focus;
        Editable text = edit.getText();
        // Selection ends are ordered, because the start follows the drag direction and can lie
        // past the end. A value of -1 means there is no selection.
        int start = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
        int end = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
        if (start < 0 || start == end) {
            setOn(edit, kind, !isOn(edit, kind));
            updateFormatButtons(edit);
            return;
        }
        boolean found = false;
        // getSpans also returns spans that only touch the selection edges. Those are skipped on
        // the next lines.
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (!matches(span, kind)) continue;
            int s = text.getSpanStart(span), e = text.getSpanEnd(span);
            if (e <= start || s >= end) continue;
            found = true;
            // Example: a bold span over 2 to 10 and a selection of 4 to 6. The span is removed,
            // and copies over 2 to 4 and 6 to 10 are set.
            text.removeSpan(span);
            // The parts outside the selection keep the style.
            if (s < start) text.setSpan(copySpan(span, kind), s, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (e > end) text.setSpan(copySpan(span, kind), end, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The style is applied over the whole selection only when no matching span overlapped it.
        // A partial overlap therefore removes the style instead of extending it.
        if (!found) text.setSpan(newSpan(kind, edit), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Both the selected state and the text colour show each kind's flag on the given editor, not
     * the spans of the current selection.
     */
    private void updateFormatButtons(StyledEditText edit) {
        for (int kind = BOLD; kind <= SIZE; kind++) {
            formatButtons[kind].setSelected(isOn(edit, kind));
            formatButtons[kind].setTextColor(isOn(edit, kind) ? HIGHLIGHT_COLOR : TEXT_COLOR);
        }
    }

    /** Saves every block of the note as a new JSON document and returns to the caller. */
    private void saveNote() {
        // Clears the selection first, so no image or divider stays dimmed when its view is
        // captured.
        selectBlock(null);
        // Blocks loaded or added earlier left their states in the store; only the views count.
        store.clearItems();
        // Blocks are saved in the order of editLayout's children, which is their order on screen.
        for (int i = 0; i < editLayout.getChildCount(); i++) {
            store.captureView(editLayout.getChildAt(i));
        }
        store.saveCurrent();
        // The file of an opened note is deleted after the new one is written, so saving again
        // replaces the note rather than adding a copy.
        if (openedPath != null) new File(openedPath).delete();
        Toast.makeText(this, getString(R.string.text_editor_saved), Toast.LENGTH_SHORT).show();
        Intent result = new Intent();
        result.putExtra("result", true);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Lists the saved notes, newest first; picking one replaces the note on screen. */
    private void showSavedNotes() {
        final ArrayList<HistoryEntry> files = store.listSavedFiles();
        if (files.isEmpty()) {
            Toast.makeText(this, getString(R.string.text_editor_no_notes), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            // Each HistoryEntry holds the file name in getUrl and the path in getTitle. The
            // ".json" suffix is cut for display, so "note.json" shows as "note".
            String name = files.get(i).getUrl();
            names[i] = name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_editor_open)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNote(files.get(which).getTitle());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openNote(String path) {
        // If the file yields no list, the method returns before anything is changed, and the note
        // on screen stays as it was.
        ArrayList<RichTextState> list = new Gson().fromJson(store.readFile(path),
                new TypeToken<ArrayList<RichTextState>>() {}.getType());
        if (list == null) return;
        selectBlock(null);
        textBar.setVisibility(View.GONE);
        // Old views and the store's states are dropped before populating, so blocks from two notes
        // never mix.
        editLayout.removeAllViews();
        store.clearItems();
        store.populateViews(list, editLayout, watcher);
        // Set last, so the next saveNote deletes the file this note came from.
        openedPath = path;
    }
}

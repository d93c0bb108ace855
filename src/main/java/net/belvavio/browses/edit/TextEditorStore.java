/*
 * Converts the views of a text editor into serializable RichTextState records, writes them as JSON
 * files under the app cache, and rebuilds views from such records. A save pass calls captureView
 * once per view, which appends to items, and then saveCurrent or saveDocument turns the list into
 * Gson JSON, names the file after the first usable text and empties the list. populateViews runs
 * the other way: it keeps the caller's list as items and dispatches on each record's fontName to
 * build a plain, boxed, dotted, quoted, bracketed, image or divider view. Several record fields
 * hold values other than their names suggest, and capture and rebuild must agree on them.
 * listSavedFiles lists the saved files newest first for display as history entries.
 */
package net.belvavio.browses.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.model.HistoryEntry;
import net.belvavio.browses.widget.StyledEditText;

class TextEditorStore {
    private Context context;
    /**
     * Records shared by captureView, saveCurrent and the add*Editor builders; after populateViews
     * this is the very list the caller passed in, so clearing it empties that list too.
     */
    private ArrayList<RichTextState> items;
    /**
     * Directory for saved documents, fixed at construction as the cache directory plus
     * "/textEditor".
     */
    public String saveDir;

    TextEditorStore(Context contexts, View v){
        context = contexts;
        items = new ArrayList<>();
        // The directory is not created here; saveJson creates it on the first write.
        saveDir = contexts.getCacheDir().getAbsolutePath()+"/textEditor";
    }

    /**
     * Returns only the regular files of adir, newest first; a path that is not a directory gives
     * an empty list.
     */
    private ArrayList<File> listFilesByDate(File adir){
        ArrayList<File> flist = new ArrayList<>();
        if(adir.isDirectory()) {
            File[] files = adir.listFiles();
            // Sorting happens before filtering, so the order of the files kept is already newest
            // first.
            Arrays.sort(files, new NewestFirstComparator());
            for(int i=0;i<files.length;i++){
                File f = files[i];
                // Subdirectories and other non-file entries are skipped by the empty branch.
                if(!f.isFile()){
                }else{
                    flist.add(f);
                }
            }
        }
        return flist;
    }

    /**
     * Orders files by descending modification time, so a later timestamp sorts first; equal times
     * compare as 0 and keep no defined order between them.
     */
    private class NewestFirstComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1.lastModified() > f2.lastModified()) {
                return -1;
            } else if (f1.lastModified() == f2.lastModified()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Rebuilds a boxed text block from items.get(iter) and appends it to layout wrapped in its own
     * LinearLayout; items must already hold the list being rebuilt, which populateViews ensures
     * before calling.
     */
    private void addBoxEditor(int iter, LinearLayout layout, TextWatcher watch) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,MainActivity.settings.dpToPx(10),0,MainActivity.settings.dpToPx(10));
        linearLayout.setLayoutParams(params);

        final StyledEditText edit = new StyledEditText(context, MainActivity.settings);
        edit.setFocusableInTouchMode(true);
        edit.setBackgroundColor(Color.argb(0,0,0,0));
        edit.setColor(Color.parseColor("#231815"));
        edit.setTextColor(edit.getColor());
        // The record's color field holds a saved layout height; for wrappers built here
        // captureView stored WRAP_CONTENT (-2), so the editor comes back as WRAP_CONTENT.
        edit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, items.get(iter).getColor()));
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextEditorActivity)context).onTextClick();
            }
        });
        edit.addTextChangedListener(watch);
        // The block is removed on the third delete press while its text is empty
        edit.setOnKeyListener(new View.OnKeyListener() {
            // Each editor gets its own counter; it only rises on delete key events while the text
            // is empty, and removal happens once it has reached 2.
            private short count=0;
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Every path returns false, so the EditText still handles the key itself.
                if (i == KeyEvent.KEYCODE_DEL) {
                    EditText text = (EditText)view;
                    // A delete key event on non-empty text just edits the text and leaves the
                    // counter unchanged.
                    if(!text.getText().toString().isEmpty()) return false;
                    if(count == 2){
                        text.removeTextChangedListener(watch);
                        // The wrapper, not the editor, is removed, so no empty margin box stays
                        // behind; the watcher is detached first so it gets no further callbacks
                        // from this editor.
                        layout.removeView(linearLayout);
                    }
                    else count++;
                }return false;
            }
        });
        edit.setGravity(Gravity.CENTER_HORIZONTAL);
        edit.setFontSize(9);
        edit.setLineSpacing(items.get(iter).getLineSpacing(),1);
        // Text and spans come back from the record as a spannable string built from what
        // captureSpans stored.
        edit.setText(items.get(iter).buildSpannableString());
        edit.setBackground(context.getResources().getDrawable(R.drawable.bracker_box));
        edit.setPadding(MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10));
        edit.setHint(context.getString(R.string.content_input));
        edit.setHintTextColor(Color.parseColor("#b5b5b6"));
        // The false dot flag is what captureView reads back into the record's bold field, so a
        // later rebuild picks the boxed editor again.
        edit.setDot(false);
        linearLayout.addView(edit);
        layout.addView(linearLayout);

    }

    /**
     * This writes json to a new file under saveDir, with the name made unique by uniqueFileBaseName.
     * Write errors are only logged.
     */
    private void saveJson(String name, String json){
        File file = new File(saveDir);
        if(!file.exists()) file.mkdirs();
        File fullPath = new File(file, MainActivity.settings.uniqueFileBaseName(file.getAbsolutePath(), name, "json")+".json");
        FileOutputStream fOut;
        OutputStreamWriter myOutWriter ;
        try {
            fullPath.createNewFile();
            fOut = new FileOutputStream(fullPath);
            myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(json);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Same as addBoxEditor except for the dotted background and a dot flag of true, which makes
     * captureView store bold as true.
     */
    private void addDotEditor(int iter, LinearLayout layout, TextWatcher watch) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,MainActivity.settings.dpToPx(10),0,MainActivity.settings.dpToPx(10));
        linearLayout.setLayoutParams(params);

        final StyledEditText edit = new StyledEditText(context, MainActivity.settings);
        edit.setFocusableInTouchMode(true);
        edit.setBackgroundColor(Color.argb(0,0,0,0));
        edit.setColor(Color.parseColor("#231815"));
        edit.setTextColor(edit.getColor());
        edit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, items.get(iter).getColor()));
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextEditorActivity)context).onTextClick();
            }
        });
        edit.addTextChangedListener(watch);
        // The block is removed on the third delete press while its text is empty
        edit.setOnKeyListener(new View.OnKeyListener() {
            private short count=0;
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    EditText text = (EditText)view;
                    if(!text.getText().toString().isEmpty()) return false;
                    if(count == 2){
                        text.removeTextChangedListener(watch);
                        layout.removeView(linearLayout);
                    }
                    else count++;
                }return false;
            }
        });
        edit.setGravity(Gravity.CENTER_HORIZONTAL);
        edit.setFontSize(9);
        edit.setLineSpacing(items.get(iter).getLineSpacing(),1);
        edit.setText(items.get(iter).buildSpannableString());
        edit.setBackground(context.getResources().getDrawable(R.drawable.bracker_dot));
        edit.setPadding(MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10));
        edit.setHint(context.getString(R.string.content_input));
        edit.setHintTextColor(Color.parseColor("#b5b5b6"));
        // A dot flag of true maps to bold true on capture and back to addDotEditor on rebuild.
        edit.setDot(true);
        linearLayout.addView(edit);
        layout.addView(linearLayout);
    }

    /**
     * Rebuilds a quoted block as a vertical stack of quote image, editor and quote image;
     * captureView finds the editor by scanning the wrapper's children, so the images before it
     * don't matter.
     */
    private void addQuotedEditor(int iter, LinearLayout layout, TextWatcher watch) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,MainActivity.settings.dpToPx(10),0,MainActivity.settings.dpToPx(10));
        linearLayout.setLayoutParams(params);
        ImageView img = new ImageView(context);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(MainActivity.settings.dpToPx(18),
                MainActivity.settings.dpToPx(17));
        params3.gravity = Gravity.CENTER_HORIZONTAL;
        img.setLayoutParams(params3);
        img.setImageDrawable(context.getResources().getDrawable(R.drawable.text_quotes));
        // The 18 by 17 dp quote mark sits centred above the text.
        linearLayout.addView(img);
        final StyledEditText edit = new StyledEditText(context, MainActivity.settings);
        edit.setFocusableInTouchMode(true);
        edit.setBackgroundColor(Color.argb(0,0,0,0));
        edit.setColor(Color.parseColor("#231815"));
        edit.setTextColor(edit.getColor());
        edit.setGravity(Gravity.CENTER_HORIZONTAL);
        edit.setFontSize(9);
        edit.setLineSpacing(items.get(iter).getLineSpacing(),1);
        edit.setText(items.get(iter).buildSpannableString());
        edit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, items.get(iter).getColor()));
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextEditorActivity)context).onTextClick();
            }
        });
        edit.addTextChangedListener(watch);
        // The block is removed on the third delete press while its text is empty
        edit.setOnKeyListener(new View.OnKeyListener() {
            private short count=0;
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    EditText text = (EditText)view;
                    if(!text.getText().toString().isEmpty()) return false;
                    if(count == 2){
                        text.removeTextChangedListener(watch);
                        layout.removeView(linearLayout);
                    }
                    else count++;
                }return false;
            }
        });
        edit.setGravity(Gravity.CENTER_HORIZONTAL);
        edit.setPadding(MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10), MainActivity.settings.dpToPx(10));
        edit.setHint(context.getString(R.string.content_input));
        edit.setHintTextColor(Color.parseColor("#b5b5b6"));
        // A null dot flag is stored as a null bold field, which populateViews maps back to this
        // quoted editor.
        edit.setDot(null);
        linearLayout.addView(edit);
        ImageView img2 = new ImageView(context);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(MainActivity.settings.dpToPx(18),
                MainActivity.settings.dpToPx(17));
        params4.gravity = Gravity.CENTER_HORIZONTAL;
        img2.setLayoutParams(params4);
        img2.setImageDrawable(context.getResources().getDrawable(R.drawable.text_quotes));
        // The second quote mark is added after the editor, so it sits below the text.
        linearLayout.addView(img2);
        layout.addView(linearLayout);

    }


    /**
     * Reads a whole file as text; open or read errors are printed and the text read so far is
     * returned, which is empty if the file could not be opened.
     */
    public String readFile(String path){
        StringBuilder sb = new StringBuilder();
        try {
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                // Line terminators are dropped when lines are joined, which leaves JSON from
                // Gson's default compact, single-line output intact.
                sb.append(sCurrentLine);
            }
            isr.close();
            fis.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // The default charset of InputStreamReader is used, matching the writer in saveJson.
        return sb.toString();
    }

    /**
     * Writes the records gathered by captureView and empties items through saveDocument.
     */
    public void saveCurrent(){
        saveDocument(items);
    }

    /**
     * Appends one record describing view v to items; fields are repurposed per view kind and
     * populateViews reads them back the same way.
     */
    public void captureView(View v) {
        RichTextState newly = new RichTextState();
        newly.setFontName(v.getClass().getName());
        // The color field stores the view's layout height in pixels or as a constant such as
        // WRAP_CONTENT (-2); populateViews uses it as the editor height.
        newly.setColor(v.getLayoutParams().height);
        if(v instanceof StyledEditText){
            // The fixed name replaces the class name so populateViews can find plain editors by
            // the substring "CustomEditText".
            newly.setFontName("net.belvavio.CustomEditText");
            StyledEditText edit = (StyledEditText)v;
            // For a plain editor the size field holds the gravity, which populateViews restores
            // through getSize.
            newly.setSize(edit.getGravity());
            newly.setLineSpacing(edit.getLineSpacingExtra());
            newly.captureSpans(edit.getEditableText());
        }
        else if(v instanceof ImageView){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
            // The image must carry a BitmapDrawable and sit in a LinearLayout, otherwise these
            // casts throw.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            // The size field holds layout gravity here, restored as the image's gravity.
            newly.setSize(params.gravity);
            newly.setImage(bitmap);
        }
        else if(v instanceof LinearLayout) {
            // Only the first StyledEditText child is read; for a quoted block that is child 1,
            // after the top quote image.
            LinearLayout layout = (LinearLayout)v;
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = layout.getChildAt(i);
                if (view instanceof StyledEditText) {
                    StyledEditText edt = (StyledEditText) view;
                    newly.captureSpans(edt.getEditableText());
                    newly.setLineSpacing(edt.getLineSpacingExtra());
                    // The tri-state dot flag becomes bold: null for quoted, true for dotted, false
                    // for boxed.
                    newly.setBold(edt.getDot() == null ? null :
                            edt.getDot() ? Boolean.valueOf(true) : Boolean.valueOf(false));
                    break;
                }
            }
        }else if(v instanceof RelativeLayout) {
            RelativeLayout lay = (RelativeLayout)v;
            int count = lay.getChildCount();
            for (int i = 0; i < count; i++){
                View e = lay.getChildAt(i);
                // Only child 0 is read for the bracket colour, which populateViews builds as the
                // opening bracket TextView; the margin field holds that text colour.
                if(e instanceof TextView && i == 0)
                    newly.setMargin(((TextView)e).getCurrentTextColor());
                if(e instanceof StyledEditText){
                    StyledEditText edit = (StyledEditText)e;
                    newly.captureSpans(edit.getEditableText());
                    newly.setLineSpacing(edit.getLineSpacingExtra());
                }
            }
        }else if(v instanceof FrameLayout){
            FrameLayout decoration = (FrameLayout)v;
            View line = decoration.getChildAt(0);
            Drawable drawable = line.getBackground();
            // Alignment encodes the divider style: 1 for the dotted_edit2 drawable, 2 for
            // dotted_edit and 0 for anything else, matched by comparing drawable constant states.
            newly.setAlignment(drawable.getConstantState().equals(context.getResources().getDrawable(R.drawable.dotted_edit2).getConstantState()) ?
                    Integer.valueOf(1) : drawable.getConstantState().equals(context.getResources().getDrawable(R.drawable.dotted_edit).getConstantState()) ?
                    Integer.valueOf(2) : Integer.valueOf(0));
            newly.setSize(((FrameLayout.LayoutParams)line.getLayoutParams()).gravity);
            // The indent field holds the line's current pixel height, which is 0 if the view has
            // not been laid out yet.
            newly.setIndent(line.getHeight());
        }
        // Views of any other kind still add a record holding only their class name and height;
        // populateViews skips them.
        items.add(newly);
    }

    /**
     * Serializes list to JSON, names the file after the first text longer than three characters
     * once trimmed, or the notText string if none qualifies, then empties list and saves.
     */
    public void saveDocument(ArrayList<RichTextState> list){
        Gson gson = new Gson();
        // The JSON is built before list.clear, so the file holds every record even though the list
        // ends up empty.
        String json = gson.toJson(list);
        String name = context.getString(R.string.notText);
        for(int i=0;i<list.size();i++){
            // The chosen name is the untrimmed text; for example "  hi" trims to length 2 and is
            // skipped, while "hello" is taken.
            if(list.get(i).getText() != null && !list.get(i).getText().trim().isEmpty() && list.get(i).getText().trim().length() > 3) {
                name = list.get(i).getText();
                break;
            }
        }
        // The caller's list is emptied here; with saveCurrent that list is items.
        list.clear();
        // Path separators, wildcard and quote characters, angle brackets, the pipe and every dot
        // are stripped so the name can form a single file name before ".json" is added.
        name = name.replaceAll("[/\\\\:*?\"<>|.]","");
        // Names of 31 or more characters are cut to their first 28; a name of exactly 30 stays
        // whole.
        if(name.length() > 30) name = name.substring(0, 28);
        saveJson(name, json);
    }

    /**
     * Rebuilds views for list in order and appends them to layout; records whose fontName matches
     * no known kind add nothing.
     */
    public void populateViews(ArrayList<RichTextState> list, LinearLayout layout, TextWatcher watcher){
        // Must come before the loop because the add*Editor builders read records through
        // items.get(iter).
        items = list;
        for (int i = 0; i < list.size(); i++) {
            View view;
            // Checked before the other kinds, matching the fixed name captureView gives to
            // editors.
            if (list.get(i).getFontName().contains("CustomEditText")) {
                final StyledEditText edit = new StyledEditText(context, MainActivity.settings);
                view = edit;
                edit.setFocusableInTouchMode(true);
                edit.setBackgroundColor(0);
                edit.setColor(Color.parseColor("#231815"));
                edit.setTextColor(edit.getColor());
                // The size field holds the editor gravity saved by captureView.
                edit.setGravity(list.get(i).getSize());
                edit.setFontSize(9);
                edit.setHintTextColor(Color.parseColor("#b5b5b6"));
                edit.setLineSpacing(list.get(i).getLineSpacing(),1);
                edit.setText(list.get(i).buildSpannableString());
                edit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, list.get(i).getColor()));
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((TextEditorActivity)context).onTextClick();
                    }
                });
                edit.addTextChangedListener(watcher);
                edit.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int i, KeyEvent keyEvent) {
                        if (i == KeyEvent.KEYCODE_DEL) {
                            EditText text = (EditText)v;
                            if(!text.getText().toString().isEmpty()) return false;
                            // Unlike the wrapped blocks, a plain editor is removed on the first
                            // delete key event while empty, and since it was added directly it is
                            // the view removed.
                            text.removeTextChangedListener(watcher);
                            layout.removeView(v);}
                        return false;
                    }
                });
            }
            else if (list.get(i).getFontName().contains("ImageView")) {
                ImageView image = new ImageView(context);
                view = image;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = list.get(i).getSize();
                params.bottomMargin = MainActivity.settings.dpToPx(2);
                image.setLayoutParams(params);
                image.setAdjustViewBounds(true);
                // The image is registered with the activity after its bitmap is set; gravity comes
                // from the size field and a 2 dp bottom margin is added.
                image.setImageBitmap(list.get(i).getImage());

                ((TextEditorActivity)context).registerImage(image);
            } else {
                if (list.get(i).getFontName().contains("LinearLayout")) {
                    // Inverse of the bold mapping in captureView: null gives the quoted editor,
                    // true the dotted one, false the boxed one.
                    if(list.get(i).getBold() == null) addQuotedEditor(i, layout, watcher);
                    else if (list.get(i).getBold()) addDotEditor(i, layout, watcher);
                    else addBoxEditor(i, layout, watcher);
                    // The builders add their own wrapper to layout, so the shared addView at the
                    // end must be skipped.
                    continue;
                }
                // A bracketed block: opening bracket at the left, editor centred, closing bracket
                // at the right.
                if (list.get(i).getFontName().contains("RelativeLayout")) {
                    RelativeLayout relativeLayout = new RelativeLayout(context);
                    view = relativeLayout;
                    relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(context);
                    textView.setTextSize(MainActivity.settings.pxValue(14));
                    // Both brackets take their colour from the margin field written by
                    // captureView.
                    textView.setTextColor(list.get(i).getMargin());
                    textView.setText("「 ");
                    params0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    relativeLayout.addView(textView, params0);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                            , ViewGroup.LayoutParams.WRAP_CONTENT);
                    final StyledEditText edit = new StyledEditText(context, MainActivity.settings);
                    edit.setFocusableInTouchMode(true);
                    edit.setBackgroundColor(0);
                    edit.setColor(Color.parseColor("#231815"));
                    edit.setTextColor(edit.getColor());
                    edit.setGravity(Gravity.CENTER_HORIZONTAL);
                    edit.setFontSize(9);
                    edit.setLineSpacing(list.get(i).getLineSpacing(),1);
                    edit.setText(list.get(i).buildSpannableString());
                    edit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, list.get(i).getColor()));
                    edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((TextEditorActivity)context).onTextClick();
                        }
                    });
                    edit.addTextChangedListener(watcher);
                    // The block is removed on the third delete press while its text is empty
                    edit.setOnKeyListener(new View.OnKeyListener() {
                        private short count=0;
                        @Override
                        public boolean onKey(View v, int i, KeyEvent keyEvent) {
                            if (i == KeyEvent.KEYCODE_DEL) {
                                EditText text = (EditText)v;
                                if(!text.getText().toString().isEmpty()) return false;
                                if(count == 2){
                                    text.removeTextChangedListener(watcher);
                                    layout.removeView(relativeLayout);
                                }
                                else count++;
                            }
                            return false;
                        }
                    });
                    edit.setGravity(Gravity.CENTER_HORIZONTAL);
                    edit.setBackground(null);
                    // A generated id is needed so the closing bracket can be positioned relative
                    // to the editor.
                    edit.setId(View.generateViewId());
                    edit.setHint(context.getString(R.string.content_input));
                    edit.setHintTextColor(Color.parseColor("#b5b5b6"));
                    params1.setMargins(MainActivity.settings.dpToPx(20),MainActivity.settings.dpToPx(10),MainActivity.settings.dpToPx(20),MainActivity.settings.dpToPx(10));
                    params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                    edit.setLayoutParams(params1);
                    relativeLayout.addView(edit);
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                            , ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView1 = new TextView(context);
                    textView1.setTextSize(MainActivity.settings.pxValue(14));
                    textView1.setTextColor(list.get(i).getMargin());
                    textView1.setText(" 」");
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // Aligning to the editor's bottom keeps the closing bracket on the editor's
                    // last line as the text grows.
                    params2.addRule(RelativeLayout.ALIGN_BOTTOM,edit.getId());
                    relativeLayout.addView(textView1, params2);
                }
                else if (list.get(i).getFontName().contains("FrameLayout")) {
                    // A divider block: a FrameLayout with 10 dp vertical padding around one line
                    // view.
                    FrameLayout frameLayout = new FrameLayout(context);
                    view = frameLayout;
                    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    frameLayout.setPadding(0,MainActivity.settings.dpToPx(10),0,MainActivity.settings.dpToPx(10));
                    View line = new View(context);
                    // Line height comes from the indent field and its gravity from the size field,
                    // both saved by captureView.
                    FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            list.get(i).getIndent());
                    params3.gravity = list.get(i).getSize();
                    line.setLayoutParams(params3);
                    // Alignment 0 or below gives a solid grey line, 1 the dotted_edit2 drawable
                    // and 2 dotted_edit; any other value leaves the line without a background.
                    if(list.get(i).getAlignment() <= 0) line.setBackgroundColor(Color.parseColor("#b5b5b6"));
                    else if(list.get(i).getAlignment() == 1) line.setBackground(context.getResources().getDrawable(R.drawable.dotted_edit2));
                    else if(list.get(i).getAlignment() == 2) line.setBackground(context.getResources().getDrawable(R.drawable.dotted_edit));
                    // The line is drawn on a software layer instead of a hardware one.
                    line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    frameLayout.addView(line);
                    // Tapping the divider hands it to the activity's standRecycle.
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((TextEditorActivity)context).standRecycle(view);
                        }
                    });
                }
                else continue;
            }
            // Shared add for the plain, image, bracketed and divider views; the LinearLayout
            // branch and unknown kinds never reach it.
            layout.addView(view);
        }
    }

    /**
     * Also empties the caller's list when items was set by populateViews.
     */
    public void clearItems(){
        items.clear();
    }

    /**
     * Builds one history entry per saved file, newest first.
     */
    public ArrayList<HistoryEntry> listSavedFiles() {
        ArrayList<File> array = listFilesByDate(new File(saveDir));
        ArrayList<HistoryEntry> list = new ArrayList<>();
        for(int i=0;i<array.size();i++) {
            HistoryEntry iv = new HistoryEntry();
            // The entry's url holds the bare file name and its title the absolute path, which
            // readFile can open.
            iv.setUrl(array.get(i).getName());
            iv.setTitle(array.get(i).getAbsolutePath());
            iv.setTime(array.get(i).lastModified());
            list.add(iv);
        }
        return list;
    }
}

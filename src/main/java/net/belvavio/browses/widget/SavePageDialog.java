/*
 * Asks for a file name and a format, MHTML or PDF, then saves the current page into the public
 * Downloads folder. onCreate, run by the first show(), builds the views and adds the format
 * spinner, whose choice sets the extension label. showSaveDialog shows the dialog before wiring
 * the buttons because those views exist only after onCreate. On OK the name is sanitized, given
 * the extension and made unique, then passed to saveMht or savePdf. Both wrap the save in
 * setSaveNight and turn night mode back on afterwards when the callback reported "1".
 */
package net.belvavio.browses.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.SelectListener;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.web.AppState;

public class SavePageDialog extends Dialog implements AdapterView.OnItemSelectedListener {

    private MainActivity mainActivity;
    private Spinner typeSpinner;
    private TextView fileTypeView;
    private EditText fileNameInput;
    private View cancelButton, okButton;
    private LinearLayout contentLayout;
    /**
     * Set in the OK handler and read inside the later asynchronous save callbacks, so those
     * callbacks use the name chosen at click time.
     */
    private String fileName;

    public SavePageDialog(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
    }

    private String sanitizeFileName(String name) {
        // Replaces each character in : \ / * ? | < > with an underscore, e.g. "a/b:c" becomes
        // "a_b_c".
        return name.replaceAll("[:\\\\/*?|<>]", "_");
    }

    private void saveMht(final AppState state, final File saveDir) {
        // The string passed to this callback is compared with "1" after saving. On a match, night
        // mode is switched on again.
        state.setSaveNight(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String nightMode) {
                String path = saveDir.getAbsolutePath() + "/" + fileName;
                state.saveWebArchive(path, false, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (nightMode.equals("1")) state.setNightMode(true);
                        // The success toast appears only when the archive callback returns a
                        // non-null value.
                        if (s != null) {
                            Toast.makeText(mainActivity, "✓", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private File defaultSaveDir() {
        // Downloads directory, created only at its last level when absent.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory()) dir.mkdir();
        return dir;
    }

    private void savePdf(final AppState state, final File saveDir) {
        state.setSaveNight(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String nightMode) {
                String title = mainActivity.getString(R.string.app_name) + " Document";
                PrintDocumentAdapter printAdapter = state.createPrintDocumentAdapter(title);
                // Pages are laid out as ISO A5 at 72 dpi with no minimum margins.
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A5)
                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 72, 72))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                // Writes into saveDir under fileName. The callback ignores the returned path and
                // only restores night mode and shows a toast.
                new print.pdf.PdfPrinter(attributes).print(printAdapter, saveDir, fileName, new SelectListener() {
                    @Override
                    public void onSelect(String path) {
                        if (nightMode.equals("1")) state.setNightMode(true);
                        Toast.makeText(mainActivity, "✓", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void showSaveDialog(final AppState state) {
        final File saveDir = defaultSaveDir();
        // Shown first so onCreate has assigned okButton, cancelButton and the text views before
        // listeners and texts are set.
        this.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileName = fileNameInput.getText().toString().trim();
                // A name of only spaces trims to empty, and the dialog stays open with a warning.
                if (fileName.isEmpty()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.noName), Toast.LENGTH_SHORT).show();
                } else {
                    fileName = sanitizeFileName(fileName);
                    String type = fileTypeView.getText().toString();
                    // Example: "My Page" with ".pdf" is passed as "My Page.pdf" together with the
                    // Downloads path. The returned name becomes fileName.
                    fileName = MainActivity.settings.uniqueFileName(saveDir.getAbsolutePath(), fileName + type);
                    // Any extension other than ".mht" goes to the PDF path.
                    if (type.equals(".mht")) saveMht(state, saveDir);
                    else savePdf(state, saveDir);
                    SavePageDialog.this.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SavePageDialog.this.dismiss();
            }
        });
        // Starts on MHTML with the page title as the proposed name. The spinner callback rewrites
        // the extension from its selection.
        fileTypeView.setText(".mht");
        fileNameInput.setText(state.getTitle());
    }

    public boolean checkStoragePermission() {
        // When the permission is missing, the activity is asked to request it with code 4, and
        // false tells the caller not to proceed yet.
        if (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mainActivity.requestStoragePermission("", 4);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_name);
        fileNameInput = (EditText) findViewById(R.id.fileName);
        fileTypeView = (TextView) findViewById(R.id.fileType);
        okButton = (LinearLayout) findViewById(R.id.ok);
        cancelButton = (LinearLayout) findViewById(R.id.cancel);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        ArrayList<String> types = new ArrayList<>();
        types.add("MHTML");
        types.add("PDF");
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_dropdown_item, types);
        typeSpinner = new Spinner(mainActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, MainActivity.settings.dpToPx(40));
        typeSpinner.setLayoutParams(lp);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(this);
        FrameLayout typeFrame = new FrameLayout(mainActivity);
        typeFrame.setBackgroundResource(MainActivity.settings.getThemeAttrResourceId(R.attr.button_style_favor));
        typeFrame.addView(typeSpinner);
        contentLayout.addView(typeFrame);
        // Read after addView, so these are the LinearLayout params created by contentLayout. They
        // accept margins, which puts 6 dp above the spinner.
        ViewGroup.MarginLayoutParams flp = (ViewGroup.MarginLayoutParams) typeFrame.getLayoutParams();
        flp.setMargins(0, MainActivity.settings.dpToPx(6), 0, 0);
        typeSpinner.requestLayout();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The spinner's first child is its selected-item view, restyled on every selection.
        TextView view1 = (TextView) adapterView.getChildAt(0);
        view1.setTextSize(MainActivity.settings.pxValue(14));
        view1.setTextColor(ContextCompat.getColor(mainActivity, R.color.iconText_w));
        if (MainActivity.customTypeface != null) view1.setTypeface(MainActivity.customTypeface);
        // Positions follow the types list: 1 is PDF, and anything else, 0 in practice, is MHTML.
        if (i==1) fileTypeView.setText(".pdf");
        else fileTypeView.setText(".mht");
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Applies the custom typeface to every view in the freshly inflated tree.
        if(MainActivity.customTypeface != null) BrowserViewUtils.applyTypeface(getWindow().getDecorView(), MainActivity.customTypeface);
    }
}

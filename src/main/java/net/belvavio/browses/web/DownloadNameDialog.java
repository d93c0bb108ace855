/*
 * Dialog for confirming or editing a download's file name and changing the download folder before
 * a download starts. Callers set the optional title, type and size text first, then call show(),
 * which runs onCreate and buildViews to inflate the layout and add a size line and a clickable
 * folder row. Only after that can bindWithName or bindWithoutName attach the button handlers,
 * because they use views that buildViews looks up. Picking a folder in FolderDialog saves it as
 * the "downPath" setting; the chosen name goes to the caller's SelectListener unchanged.
 */
package net.belvavio.browses.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.SelectListener;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.utils.ThemeApplier;
import net.belvavio.browses.widget.FolderDialog;

public class DownloadNameDialog extends Dialog {
    private BrowserUtils settings;
    private FolderDialog folderPicker;
    private Activity activity;
    private View okButton;
    private View cancelButton;
    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView typeView;
    private TextView pathView;
    private EditText nameField;
    /**
     * Directory the folder picker opens at. buildViews sets it to the same path as baseDir, and a
     * pick does not update it.
     */
    private File downloadDir;
    private File baseDir;
    /**
     * These three are set by the public setters and read once in buildViews, so values set after
     * the dialog is created have no effect.
     */
    private String fileType;
    private String dialogTitle;
    private String sizeText;

    public DownloadNameDialog(Context context) {
        super(context);
        // The context is cast unchecked, so passing anything other than an Activity throws
        // ClassCastException.
        activity = (Activity) context;
        settings = MainActivity.settings;
        // Falls back to a fresh BrowserUtils when the shared MainActivity settings are not yet
        // initialised.
        if (settings == null) settings = new BrowserUtils(context);
    }

    private void showFolderPicker() {
        // One picker is created lazily and reused across openings; both buttons clear its folder
        // list before dismissing, so each opening starts without stale entries.
        if (folderPicker == null) folderPicker = new FolderDialog(activity);
        folderPicker.setCurrentDirectory(downloadDir);
        folderPicker.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = folderPicker.getCurrentPath();
                if (path != null) {
                    // The pick is saved straight to settings, so it applies to downloads even if
                    // this dialog is then cancelled.
                    settings.putString("downPath", path);
                    // The shared-storage prefix is hidden, so "/storage/emulated/0/Download" is
                    // shown as "/Download".
                    pathView.setText(path.replaceAll("^/storage/emulated/0", ""));
                }
                folderPicker.getAdapter().clearFolders();
                folderPicker.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                folderPicker.getAdapter().clearFolders();
                folderPicker.dismiss();
            }
        });
        folderPicker.show();
    }

    /**
     * Called once from onCreate, after the layout is set, so findViewById can resolve the layout's
     * views.
     */
    private void buildViews() {
        // typeView is only looked up and filled when setFileType was called before show().
        if (fileType != null) {
            typeView = findViewById(R.id.fileType);
            typeView.setText(fileType);
        }
        titleView = findViewById(R.id.dialog_title);
        nameField = findViewById(R.id.fileName);
        // The ok and cancel ids must be LinearLayouts in dialog_name, or these casts throw.
        okButton = (LinearLayout) findViewById(R.id.ok);
        cancelButton = (LinearLayout) findViewById(R.id.cancel);
        contentLayout = findViewById(R.id.content);
        pathView = new TextView(activity);
        pathView.setTextSize(settings.pxValue(13));
        pathView.setTextColor(ContextCompat.getColor(activity, R.color.iconText_w));
        pathView.setSingleLine();
        // Truncating at the start keeps the end of a long path, the folder name, visible.
        pathView.setEllipsize(TextUtils.TruncateAt.START);
        if (dialogTitle == null) titleView.setText(activity.getString(R.string.download_protect));
        else titleView.setText(dialogTitle);
        ((View)titleView.getParent()).setVisibility(View.VISIBLE);
        if (sizeText != null) {
            TextView textView = new TextView(activity);
            LinearLayout.LayoutParams sizeParam = new LinearLayout.LayoutParams(-2, -2);
            sizeParam.setMargins(0, 0, 0, settings.dpToPx(20));
            sizeParam.setMarginStart(settings.dpToPx(6));
            textView.setLayoutParams(sizeParam);
            textView.setTextColor(settings.getThemeColor(R.attr.textText));
            textView.setText(sizeText);
            // Index 0 puts the size line above the other content views.
            contentLayout.addView(textView, 0);
        }
        // The path label and the picker's starting directory both come from
        // settings.getDownloadPath() as it stands when the dialog opens.
        baseDir = new File(settings.getDownloadPath());
        downloadDir = new File(baseDir, "");
        pathView.setText(baseDir.getAbsolutePath().replaceAll("^/storage/emulated/0", ""));
        FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(-1, -2);
        textParam.gravity = Gravity.CENTER_VERTICAL;
        textParam.setMarginStart(settings.dpToPx(3));
        // The 30dp end margin keeps the text clear of the 8x7dp arrow icon, which sits at the end
        // with a 12dp margin.
        textParam.setMarginEnd(settings.dpToPx(30));
        pathView.setLayoutParams(textParam);
        FrameLayout pathLayout = new FrameLayout(activity);
        pathLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, settings.dpToPx(40)));
        pathLayout.setBackgroundResource(settings.getThemeAttrResourceId(R.attr.button_style_favor));
        ImageView pathIcon = new ImageView(activity);
        FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(settings.dpToPx(8), settings.dpToPx(7));
        iconParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        iconParam.setMarginEnd(settings.dpToPx(12));
        pathIcon.setLayoutParams(iconParam);
        pathIcon.setBackgroundResource(R.drawable.inver);
        new ThemeApplier().apply(pathIcon, true);
        pathLayout.addView(pathIcon);
        pathLayout.addView(pathView);
        contentLayout.addView(pathLayout);
        contentLayout.setPadding(0, settings.dpToPx(16), 0, settings.dpToPx(26));
        ((ViewGroup.MarginLayoutParams) pathLayout.getLayoutParams()).setMargins(0, settings.dpToPx(6), 0, 0);
        pathView.requestLayout();
        // Views built in code are added after setContentView applied the typeface, so they need it
        // applied again here.
        if(MainActivity.customTypeface != null) BrowserViewUtils.applyTypeface(contentLayout, MainActivity.customTypeface);
    }

    /**
     * For count 3 the text is the "file" string, " 3", a blank line and the formatted size in
     * parentheses. An exact size is prefixed "(A) " instead of being bracketed.
     */
    public void setFileSummary(int count, long sizeBytes, boolean estimated) {
        String fileText = activity.getString(R.string.file) + " " + count;
        if (estimated) sizeText = fileText + "\n\n(" + settings.formatSizeText(String.valueOf(sizeBytes)) + ")";
        else sizeText = fileText + "\n\n(A) " + settings.formatSizeText(String.valueOf(sizeBytes));
    }

    public void setFileType(String type) {
        this.fileType = type;
    }

    /**
     * The extension comes from MimeTypeMap, so "clip.mp4" gives "mp4 (size)". A name with no
     * extension, which yields an empty string, shows the "unknown" string instead.
     */
    public void setUrlSummary(String url, long sizeBytes, boolean estimated) {
        String extension = null;
        if (url != null && !url.isEmpty()) extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.trim().isEmpty()) extension = activity.getString(R.string.unknown);
        if (estimated) sizeText = extension + " (" + settings.formatSizeText(String.valueOf(sizeBytes)) + ")";
        else sizeText = extension + " (A) " + settings.formatSizeText(String.valueOf(sizeBytes));
    }

    /**
     * Must be called after show(), because nameField, the buttons and pathView are null until
     * buildViews has run.
     */
    public void bindWithName(String defaultName, SelectListener listener) {
        nameField.setText(defaultName);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw edited text; trimming or sanitising is left to the listener.
                listener.onSelect(nameField.getText().toString());
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ((View) pathView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFolderPicker();
            }
        });
    }

    /**
     * Same as bindWithName but hides the name row and reports an empty string on OK, for callers
     * that only need the folder choice.
     */
    public void bindWithoutName(SelectListener listener) {
        ((View) nameField.getParent()).setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSelect("");
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ((View) pathView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFolderPicker();
            }
        });
    }

    public void setDialogTitle(String title) {
        this.dialogTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView; requesting a window feature after the content is set makes
        // the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_name);
        buildViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Applies the custom typeface to every view in the inflated layout whenever a layout
        // resource is set.
        if(MainActivity.customTypeface != null) BrowserViewUtils.applyTypeface(getWindow().getDecorView(), MainActivity.customTypeface);
    }
}

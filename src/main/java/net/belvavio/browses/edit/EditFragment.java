/*
 * Runs an image editor: the outer fragment shows the picture, and three nested fragments swapped
 * into the bottom area change only the preview and record a pending action code in shared static
 * fields. The result button passes that code to runEditAction, which writes the edit on a worker
 * thread to a new JPEG, pushes it onto fileHistory and makes it currentPath, so each edit starts
 * from the previous result. Rollback and cancel delete files from the front of that list. Worker
 * threads reach views through the Handler fields, and the static views exist only between this
 * fragment's onCreateView and onDestroyView.
 */
package net.belvavio.browses.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.UploadActivity;
import net.belvavio.browses.utils.BitmapUtils;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.DragRectView;
import net.belvavio.browses.widget.LoadingDialog;

/**
 * Owns the edit state that the nested tool fragments read and write through static fields, so all
 * of them act on one editor's state; onCreate resets those statics because they outlive any
 * earlier instance.
 */
public class EditFragment extends Fragment {

    /**
     * Preview of the image being edited. The nested fragments take their source bitmap from its
     * drawable, and the rotate and mirror buttons replace its bitmap directly, so it often shows
     * changes not yet written to any file.
     */
    private static ImageView midImage;
    /**
     * Path of the newest file in fileHistory. setFileName rewrites it after every written edit,
     * and every write step loads its input from here, so edits build on each other.
     */
    private static String currentPath;
    private LinearLayout controlMenu, filterMenu, colorMenu;
    /**
     * While an edit is pending the result button shows and the save button hides; once a file is
     * written scanHandler swaps them back.
     */
    private static LinearLayout resultButton, rollbackButton, cancelButton;
    /**
     * True when the preview is flipped relative to currentPath. Each mirror tap toggles it, and
     * runEditAction clears it after writing.
     */
    private static Boolean mirrored;
    /**
     * Pending rotation in degrees relative to currentPath, kept at 0, 90, 180 or 270 by the rotate
     * and mirror buttons.
     */
    private static int rotation;
    /**
     * operationOrder picks which transform runEditAction writes first; the controls only ever set
     * 1, and onCreate sets 0. pendingAction is the code the result button runs: 1 crop, 2 rotate,
     * 3 mirror, 4 and 5 mosaic, 6 resize, 11 filter, 21 color tone, and 0 for nothing.
     */
    private static int operationOrder, pendingAction;
    /**
     * resultPath is the newest written file, or the gallery copy after saving, and null when no
     * edit remains; baseName is the current file's name without its extension and names the
     * gallery copy.
     */
    private String resultPath, baseName;
    private static DragRectView dragRect;
    private static net.belvavio.browses.utils.ImageFilters filterEffects;
    /**
     * currentEditFragment lets the nested fragments reach this instance. filterFragment and
     * colorToneFragment are set by createFragment and cleared in their own onDestroyView, so
     * non-null means that tool may still be on screen.
     */
    private static Fragment currentEditFragment, filterFragment, colorToneFragment;
    private RequestManager glide;
    private static FrameLayout saveButton;
    private static RelativeLayout settingBar;
    /**
     * Files newest first: index 0 is the current file and the last entry is the opened original,
     * so a size above 1 means at least one written edit exists.
     */
    private static ArrayList<File> fileHistory;
    private LoadingDialog loadingOverlay;
    private View rootView;

    /**
     * Last bitmap a loading thread got from Glide. All three loaders share it, so a failed load
     * posts whatever the previous load left here.
     */
    private Bitmap loadedBitmap = null;
    /**
     * Preview box size, measured on the first load and reused so every decode fits the same
     * bounds; zero means not yet measured.
     */
    private int viewWidth = 0, viewHeight = 0;
    /**
     * Runs after the gallery copy is written: registers the copy through settings, dismisses the
     * overlay and goes back twice to leave the editor.
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainActivity.settings.addToGallery(getContext(), resultPath);
            loadingOverlay.dismiss();
            getActivity().onBackPressed();
            getActivity().onBackPressed();
        }
    };
    /**
     * Dismisses the overlay after runEditAction finishes or a copy fails; these Handlers deliver
     * on the thread that built the fragment, which lets worker threads touch the dialog and views.
     */
    private final Handler loadingDoneHandler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
           loadingOverlay.dismiss();
       }
    };
    /**
     * Reports a rejected resize by message code: 1 when a field has no digits, 2 when the size
     * falls outside the accepted range, 3 when the pixel count is over the limit. Every code also
     * hides the setting bar.
     */
    private final Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            settingBar.setVisibility(View.GONE);
            if (msg.what == 1) {
                Toast.makeText(getContext(), getString(R.string.number_input_text), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                Toast.makeText(getContext(), getString(R.string.resize_text), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                Toast.makeText(getContext(), getString(R.string.resize_notice_text), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Hides the size panel once a resize file has entered the history.
     */
    private final Handler resultHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            EditControlFragment.sizeSetLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Hides the rotation panel after a rotate or mirror file is written; both writers use it.
     */
    private Handler rotationHideHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            EditControlFragment.rotationSetLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Hides the crop rectangle after a crop is written.
     */
    private Handler dragHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dragRect.setVisibility(View.GONE);
        }
    };
    /**
     * After a mosaic write, hides both the selection rectangle and the mosaic panel.
     */
    private Handler dragRollbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dragRect.setVisibility(View.GONE);
            EditControlFragment.mosaicSetLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Runs for every file addToHistory accepts: asks the media scanner to index it, then switches
     * the bar from pending mode to saved mode by hiding the result button and rectangle, updating
     * rollback and showing save.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile((File)msg.obj)));
            resultButton.setVisibility(View.GONE);
            dragRect.setVisibility(View.GONE);
            updateRollbackVisibility();
            // Clearing START_OF and aligning to the parent's end moves rollback into the spot the
            // hidden result button used; each tool reverses both rules when it marks an edit
            // pending.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
            params.addRule(RelativeLayout.START_OF, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END,  RelativeLayout.TRUE);
            saveButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Shows a freshly loaded file and refreshes whichever tool is open. Both tools keep a source
     * bitmap taken from midImage, so without this they would keep working on the previous image.
     */
    private final Handler filterDoneHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            midImage.setImageBitmap((Bitmap) msg.obj);
            loadingOverlay.dismiss();
            // Update FilterFragment previews and reset selection if open
            if (filterFragment != null && filterFragment.isVisible()) {
                ((FilterFragment) filterFragment).updatePreviews();
                ((FilterFragment) filterFragment).resetFilterSelection(false);
            } else if (colorToneFragment != null && colorToneFragment.isVisible()) {
                ((ColorToneFragment) colorToneFragment).loadSourceBitmap();
            }
        }
    };
    /**
     * Shows a file loaded by loadImageInBackground, which cancel uses; when the back stack holds
     * exactly two entries it also goes back once.
     */
    private Handler imageLoadedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            midImage.setImageBitmap((Bitmap) msg.obj);
            loadingOverlay.dismiss();
            updateRollbackVisibility();
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 2) getActivity().onBackPressed();
        }
    };

    /**
     * Crop, rotate and mirror, resize and mosaic tools. Each menu tap highlights its entry, shows
     * its panel and sets pendingAction; nothing is written until the outer result button runs that
     * action.
     */
    public static class EditControlFragment extends Fragment {
        private ImageView cutIcon, rotateIcon, sizeIcon, mosaicIcon;
        private LinearLayout cutMenu, rotationMenu, sizeMenu, mosaicMenu;
        private LinearLayout rotationButton, mirrorButton;
        private TextView rotationText;
        /**
         * Static so the outer fragment can read the typed size in resizeToInput and hide the
         * keyboard; onDestroyView nulls them, and the result button checks widthInput for null to
         * tell whether this tool is open.
         */
        public static EditText widthInput, heightInput;
        private TextView widthPercent, heightPercent;
        private ImageView lockIcon;
        /**
         * Image size as the user sees it, after EXIF orientation and any pending rotation; the
         * base for the percentages and the ratio lock.
         */
        private int originalWidth, originalHeight;
        /**
         * True when the height field was touched last, so the height watcher drives the ratio and
         * the width watcher only updates its own label.
         */
        private boolean heightEditing = false;
        private boolean keepRatio = true;
        private RelativeLayout smallButton, largeButton;
        private TextView smallText, largeText;
        /**
         * Static so the outer handlers can hide these panels after a write.
         */
        public static LinearLayout rotationSetLayout, sizeSetLayout, mosaicSetLayout;
        private BrowserUtils displayUtils;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.edit_control, container, false);
            if (MainActivity.customTypeface != null) {
                BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
            }

            cutIcon = view.findViewById(R.id.cutIcon);
            rotateIcon = view.findViewById(R.id.rotateIcon);
            sizeIcon = view.findViewById(R.id.sizeIcon);
            mosaicIcon = view.findViewById(R.id.mosaicIcon);
            cutMenu = view.findViewById(R.id.cut);
            rotationMenu = view.findViewById(R.id.rotation);
            mosaicMenu = view.findViewById(R.id.mosaicMenu);
            sizeMenu = view.findViewById(R.id.size);
            rotationSetLayout = view.findViewById(R.id.rotationSet);
            rotationButton = view.findViewById(R.id.rotation_button);
            rotationText = view.findViewById(R.id.rotat_text);
            mirrorButton = view.findViewById(R.id.mirror_button);
            sizeSetLayout = view.findViewById(R.id.sizeSet);
            widthInput = view.findViewById(R.id.width_text);
            heightInput = view.findViewById(R.id.height_text);
            lockIcon = view.findViewById(R.id.lock);
            widthPercent = view.findViewById(R.id.width_percent);
            heightPercent = view.findViewById(R.id.height_percent);
            mosaicSetLayout = view.findViewById(R.id.mosaicSet);
            smallButton = view.findViewById(R.id.small_button);
            largeButton = view.findViewById(R.id.large_button);
            smallText = view.findViewById(R.id.small_text);
            largeText = view.findViewById(R.id.large_text);
            return view;
        }

        /**
         * Binds the tool listeners once the views exist; each menu tap sets the highlight colors
         * and icons for all four entries so only the tapped one looks selected.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // An empty listener makes the panel clickable, so it consumes taps instead of letting
            // them reach views beneath it.
            rotationSetLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){}
            });

            sizeSetLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){}
            });

            mosaicSetLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){}
            });

            // Crop tool: shows the drag rectangle and marks a crop pending.
            cutMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cutMenu.setBackgroundColor(Color.parseColor("#070606"));
                    rotationMenu.setBackgroundColor(Color.parseColor("#181717"));
                    sizeMenu.setBackgroundColor(Color.parseColor("#181717"));
                    mosaicMenu.setBackgroundColor(Color.parseColor("#181717"));
                    cutIcon.setImageDrawable(getResources().getDrawable(R.drawable.cut2));
                    rotateIcon.setImageDrawable(getResources().getDrawable(R.drawable.rotate));
                    sizeIcon.setImageDrawable(getResources().getDrawable(R.drawable.size));
                    mosaicIcon.setImageDrawable(getResources().getDrawable(R.drawable.mosaic));
                    sizeSetLayout.setVisibility(View.GONE);
                    mosaicSetLayout.setVisibility(View.GONE);
                    rotationSetLayout.setVisibility(View.GONE);
                    resultButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                    params.addRule(RelativeLayout.START_OF, R.id.result);
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                    settingBar.setVisibility(View.VISIBLE);
                    dragRect.setVisibility(View.VISIBLE);
                    // Binding the rectangle is posted to the preview's queue, so it runs after
                    // pending layout work and sees the image view's current bounds.
                    midImage.post(new Runnable() {
                        @Override
                        public void run() {
                            dragRect.setImageView(midImage);
                        }
                    });
                    pendingAction = 1;
                }
            });

            // Rotation tab: shows the panel with the current angle and binds the rotate and mirror
            // buttons.
            rotationMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cutMenu.setBackgroundColor(Color.parseColor("#181717"));
                    rotationMenu.setBackgroundColor(Color.parseColor("#070606"));
                    sizeMenu.setBackgroundColor(Color.parseColor("#181717"));
                    mosaicMenu.setBackgroundColor(Color.parseColor("#181717"));
                    cutIcon.setImageDrawable(getResources().getDrawable(R.drawable.cut));
                    rotateIcon.setImageDrawable(getResources().getDrawable(R.drawable.rotate2));
                    sizeIcon.setImageDrawable(getResources().getDrawable(R.drawable.size));
                    mosaicIcon.setImageDrawable(getResources().getDrawable(R.drawable.mosaic));
                    sizeSetLayout.setVisibility(View.GONE);
                    mosaicSetLayout.setVisibility(View.GONE);
                    dragRect.setVisibility(View.GONE);
                    rotationSetLayout.setVisibility(View.VISIBLE);
                    EditEngineText();
                }

                // Rebinds the rotate and mirror buttons on every visit to the rotation tab;
                // setOnClickListener replaces the earlier listener, so each button keeps exactly
                // one.
                private void EditEngineText() {
                    rotationText.setText(rotation + "°");

                    rotationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            resultButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                            params.addRule(RelativeLayout.START_OF, R.id.result);
                            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                            settingBar.setVisibility(View.VISIBLE);
                            // The preview bitmap turns by 90 for display only; the file is turned
                            // later by the whole accumulated rotation in one step.
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) midImage.getDrawable();
                            Bitmap rotateBitmap = BitmapUtils.rotate(bitmapDrawable.getBitmap(), 90);
                            midImage.setImageBitmap(rotateBitmap);
                            // Adds 90 and folds the result into 0 to 270: from 180 it gives 270 /
                            // 90 = 3, so 270; from 270 it gives 360 / 90 = 4, which falls to the
                            // else branch and becomes 0.
                            rotation = rotation + 90;
                            rotation = rotation / 90;
                            if (rotation == 1) rotation = 90;
                            else if (rotation == 2) rotation = 180;
                            else if (rotation == 3) rotation = 270;
                            else rotation = 0;
                            rotationText.setText(rotation + "°");
                            // Marks the order runEditAction follows; pendingAction 2 lets the
                            // rotation be the step that reloads the preview.
                            operationOrder = 1;
                            pendingAction = 2;
                        }
                    });

                    mirrorButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Toggles the flag, so mirroring twice returns it to false and
                            // runEditAction writes no mirror.
                            mirrored = !mirrored ? true : false;
                            resultButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                            params.addRule(RelativeLayout.START_OF, R.id.result);
                            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                            settingBar.setVisibility(View.VISIBLE);
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) midImage.getDrawable();
                            Matrix transformMatrix = new Matrix();
                            // preScale(-1, 1) flips around the origin; createBitmap with a matrix
                            // maps the bounds and shifts the result back into place.
                            transformMatrix.preScale(-1, 1);
                            Bitmap transformBitmap = Bitmap.createBitmap(bitmapDrawable.getBitmap(), 0, 0, bitmapDrawable.getBitmap().getWidth(), bitmapDrawable.getBitmap().getHeight(), transformMatrix, true);
                            midImage.setImageBitmap(transformBitmap);
                            // Mirroring after a rotation equals mirroring first and rotating the
                            // other way, so the rotation is negated and runEditAction writes the
                            // mirror before the rotation.
                            rotation = (360 - rotation) % 360;
                            operationOrder = 1;
                            pendingAction = 3;
                        }
                    });
                }
            });

            // Size tab: fills both fields with the image's displayed size and binds the editing
            // listeners.
            sizeMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cutMenu.setBackgroundColor(Color.parseColor("#181717"));
                    rotationMenu.setBackgroundColor(Color.parseColor("#181717"));
                    sizeMenu.setBackgroundColor(Color.parseColor("#070606"));
                    mosaicMenu.setBackgroundColor(Color.parseColor("#181717"));
                    cutIcon.setImageDrawable(getResources().getDrawable(R.drawable.cut));
                    rotateIcon.setImageDrawable(getResources().getDrawable(R.drawable.rotate));
                    sizeIcon.setImageDrawable(getResources().getDrawable(R.drawable.size2));
                    mosaicIcon.setImageDrawable(getResources().getDrawable(R.drawable.mosaic));
                    dragRect.setVisibility(View.GONE);
                    mosaicSetLayout.setVisibility(View.GONE);
                    rotationSetLayout.setVisibility(View.GONE);
                    sizeSetLayout.setVisibility(View.VISIBLE);

                    // With inJustDecodeBounds only the header size is read; no pixel memory is
                    // allocated and decodeFile returns no bitmap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(currentPath, options);
                    int originalImageWidth = options.outWidth;
                    int originalImageHeight = options.outHeight;

                    // EXIF rotate 90 or 270 swaps the sides to match how the photo displays; a
                    // read error leaves the raw header size.
                    try {
                        ExifInterface exif = new ExifInterface(currentPath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            originalImageWidth = options.outHeight;
                            originalImageHeight = options.outWidth;
                        }
                    } catch (IOException e) {
                    }

                    // A pending 90 or 270 rotation swaps them again. Example: a 4000×3000 file
                    // tagged ROTATE_90 becomes 3000×4000, and with rotation 90 the fields show
                    // width 4000 and height 3000.
                    if (rotation == 0 || rotation == 180) {
                        originalWidth = originalImageWidth;
                        originalHeight = originalImageHeight;
                    } else {
                        originalWidth = originalImageHeight;
                        originalHeight = originalImageWidth;
                    }

                    widthInput.setText(displayUtils.formatNumber(originalWidth) + " px");
                    heightInput.setText(displayUtils.formatNumber(originalHeight) + " px");

                    // Touching a field strips the px suffix for editing and records which side the
                    // user is driving; returning false lets the field handle the touch as usual.
                    widthInput.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            widthInput.setText(widthInput.getText().toString().replace(" px", ""));
                            heightEditing = false;
                            return false;
                        }
                    });

                    heightInput.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            heightInput.setText(heightInput.getText().toString().replace(" px", ""));
                            heightEditing = true;
                            return false;
                        }
                    });

                    widthInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                // Non-digit characters are dropped before parsing, so text like
                                // 4,000 px parses as 4000.
                                String txt = widthInput.getText().toString().replaceAll("[^0-9]", "");
                                int widthValue = Integer.parseInt(txt);
                                // The percentage is truncated: 2000 of 4000 gives 50, and 2999 of
                                // 4000 gives 74.975, shown as 74.
                                int percent = (int) ((widthValue / (double) originalWidth) * 100);

                                // With the lock on, the height follows: 2000 wide on a 4000×3000
                                // image gives 2000 * 3000 / 4000 = 1500 high and 50% on both
                                // labels. Setting the height text fires the height watcher, but
                                // heightEditing false keeps it from writing the width back.
                                if (keepRatio && !heightEditing) {
                                    int newHeight = widthValue * originalHeight / originalWidth;
                                    heightInput.setText(displayUtils.formatNumber(newHeight) + " px");
                                    widthPercent.setText(percent + "%");
                                    heightPercent.setText(percent + "%");
                                } else if (!heightEditing) {
                                    widthPercent.setText(percent + "%");
                                }
                            } catch (Exception e) {}

                            resultButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                            params.addRule(RelativeLayout.START_OF, R.id.result);
                            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                            settingBar.setVisibility(View.VISIBLE);
                            // Any change, including the text the other watcher sets, marks a
                            // resize as pending.
                            pendingAction = 6;
                        }
                    });

                    heightInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                String txt = heightInput.getText().toString().replaceAll("[^0-9]", "");
                                int heightValue = Integer.parseInt(txt);
                                int percent = (int) ((heightValue / (double) originalHeight) * 100);

                                // Same rules with the roles swapped: the height field drives the
                                // width only when it was touched last.
                                if (keepRatio && heightEditing) {
                                    int newWidth = heightValue * originalWidth / originalHeight;
                                    widthInput.setText(displayUtils.formatNumber(newWidth) + " px");
                                    widthPercent.setText(percent + "%");
                                    heightPercent.setText(percent + "%");
                                } else if (heightEditing) {
                                    heightPercent.setText(percent + "%");
                                }
                            } catch (Exception e) {}

                            resultButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                            params.addRule(RelativeLayout.START_OF, R.id.result);
                            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                            settingBar.setVisibility(View.VISIBLE);
                            pendingAction = 6;
                        }
                    });

                    // On Done the number is shown again with the suffix. Parsing uses the raw
                    // text, so if it already holds non-digits the parse fails and the text stays
                    // as typed.
                    widthInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try {
                                    String widthStr = widthInput.getText().toString();
                                    int width = Integer.parseInt(widthStr);
                                    widthInput.setText(displayUtils.formatNumber(width) + " px");
                                } catch (Exception e) {}
                            }
                            // Returning false leaves the keyboard's own Done handling in place.
                            return false;
                        }
                    });

                    heightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                try {
                                    String heightStr = heightInput.getText().toString();
                                    int height = Integer.parseInt(heightStr);
                                    heightInput.setText(displayUtils.formatNumber(height) + " px");
                                } catch (Exception e) {}
                            }
                            return false;
                        }
                    });

                    // Toggles the ratio lock; each state sets its own icon height and drawable, so
                    // the layout params are rebuilt on every toggle.
                    lockIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LinearLayout.LayoutParams paramLock = (LinearLayout.LayoutParams) lockIcon.getLayoutParams();
                            paramLock.leftMargin = displayUtils.dpToPx(10);
                            paramLock.rightMargin = displayUtils.dpToPx(10);
                            paramLock.width = displayUtils.dpToPx(30);
                            if (keepRatio) {
                                keepRatio = false;
                                paramLock.height = displayUtils.dpToPx(26);
                                lockIcon.setLayoutParams(paramLock);
                                lockIcon.setBackground(getResources().getDrawable(R.drawable.unlock));
                            } else {
                                keepRatio = true;
                                paramLock.height = displayUtils.dpToPx(11);
                                lockIcon.setLayoutParams(paramLock);
                                lockIcon.setBackground(getResources().getDrawable(R.drawable.lock));
                            }
                        }
                    });
                }
            });

            // Mosaic tab: opens with the small setting, pendingAction 4, and shows the rectangle
            // to pick the area.
            mosaicMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cutMenu.setBackgroundColor(Color.parseColor("#181717"));
                    rotationMenu.setBackgroundColor(Color.parseColor("#181717"));
                    sizeMenu.setBackgroundColor(Color.parseColor("#181717"));
                    mosaicMenu.setBackgroundColor(Color.parseColor("#070606"));
                    cutIcon.setImageDrawable(getResources().getDrawable(R.drawable.cut));
                    rotateIcon.setImageDrawable(getResources().getDrawable(R.drawable.rotate));
                    sizeIcon.setImageDrawable(getResources().getDrawable(R.drawable.size));
                    mosaicIcon.setImageDrawable(getResources().getDrawable(R.drawable.mosaic2));
                    sizeSetLayout.setVisibility(View.GONE);
                    rotationSetLayout.setVisibility(View.GONE);
                    mosaicSetLayout.setVisibility(View.VISIBLE);
                    resultButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);

                    // The two buttons switch between 4 and 5, which runEditAction turns into
                    // different scale ratios.
                    smallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            smallText.setTextColor(Color.parseColor("#ED7474"));
                            smallText.setBackgroundColor(Color.parseColor("#B6000000"));
                            largeText.setTextColor(Color.parseColor("#FFFFFF"));
                            largeText.setBackgroundColor(Color.parseColor("#B3000000"));
                            pendingAction = 4;
                        }
                    });

                    largeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            smallText.setTextColor(Color.parseColor("#FFFFFF"));
                            smallText.setBackgroundColor(Color.parseColor("#B3000000"));
                            largeText.setTextColor(Color.parseColor("#ED7474"));
                            largeText.setBackgroundColor(Color.parseColor("#B6000000"));
                            pendingAction = 5;
                        }
                    });

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                    params.addRule(RelativeLayout.START_OF, R.id.result);
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                    settingBar.setVisibility(View.VISIBLE);
                    dragRect.setVisibility(View.VISIBLE);
                    midImage.post(new Runnable() {
                        @Override
                        public void run() {
                            dragRect.setImageView(midImage);
                        }
                    });
                    pendingAction = 4;
                }
            });
        }

        /**
         * Resets the shared rotation so a new tool session starts from the written file.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            displayUtils = new BrowserUtils(getContext());
            rotation = 0;
        }

        /**
         * Leaving the tool drops unwritten preview changes: it clears the pending state and, if
         * the editor is still visible, reloads currentPath into the preview. The statics are
         * nulled so outer code sees these panels as gone.
         */
        @Override
        public void onDestroyView() {
            rotation = 0;
            mirrored = false;
            pendingAction = 0;
            if (!getActivity().isFinishing()) {
                // A history below two entries means no written edit, so the bar is hidden;
                // otherwise it stays for rollback and save.
                if (fileHistory.size() < 2) settingBar.setVisibility(View.GONE);
                dragRect.setVisibility(View.GONE);
                // The reload is posted to the preview's queue and checks currentEditFragment again
                // when it runs, since the editor may be destroyed by then.
                if (currentEditFragment.isVisible()) {
                    midImage.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentEditFragment != null) ((EditFragment) currentEditFragment).loadImageFromPath(currentPath);
                        }
                    });
                }
            }
            rotationSetLayout = null;
            sizeSetLayout = null;
            widthInput = null;
            heightInput = null;
            mosaicSetLayout = null;
            super.onDestroyView();
        }
    }

    /**
     * Filter presets. Each tap applies one ImageFilters method to the full-size sourceBitmap on
     * the main thread and shows it, then records pendingAction 11; the write later goes through
     * the same shared filterEffects.
     */
    public static class FilterFragment extends Fragment {
        /**
         * Bitmap the filters start from, taken from midImage in updatePreviews; every tap filters
         * this, so presets never stack on the previous choice.
         */
        private Bitmap sourceBitmap;
        private ImageView defaultValueIcon, beautifulIcon, blackWhiteIcon, blackIcon, blossomIcon,
                blueIcon, brightIcon, clearIcon, creamIcon, delightIcon, dunkelIcon, dunkelBlackIcon,
                greenIcon, lollipopIcon, purpleIcon, redIcon, skyBlueIcon, vintageIcon, yellowIcon;

        private View filterRoot;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            filterRoot = inflater.inflate(R.layout.filter_control, container, false);
            if (MainActivity.customTypeface != null) {
                BrowserViewUtils.applyTypeface(filterRoot, MainActivity.customTypeface);
            }
            defaultValueIcon = filterRoot.findViewById(R.id.defaultValue);
            beautifulIcon = filterRoot.findViewById(R.id.beautiful);
            blackWhiteIcon = filterRoot.findViewById(R.id.blackWhite);
            blackIcon = filterRoot.findViewById(R.id.black);
            blossomIcon = filterRoot.findViewById(R.id.blossom);
            blueIcon = filterRoot.findViewById(R.id.blue);
            brightIcon = filterRoot.findViewById(R.id.bright);
            clearIcon = filterRoot.findViewById(R.id.clear);
            creamIcon = filterRoot.findViewById(R.id.cream);
            delightIcon = filterRoot.findViewById(R.id.delight);
            dunkelIcon = filterRoot.findViewById(R.id.dunkel);
            dunkelBlackIcon = filterRoot.findViewById(R.id.dunkelBlack);
            greenIcon = filterRoot.findViewById(R.id.green);
            lollipopIcon = filterRoot.findViewById(R.id.lollipop);
            purpleIcon = filterRoot.findViewById(R.id.purple);
            redIcon = filterRoot.findViewById(R.id.red);
            skyBlueIcon = filterRoot.findViewById(R.id.skyBlue);
            vintageIcon = filterRoot.findViewById(R.id.vintage);
            yellowIcon = filterRoot.findViewById(R.id.yellow);
            return filterRoot;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Replaces the shared filterEffects, so opening this tool starts from fresh filter
            // settings.
            filterEffects = new net.belvavio.browses.utils.ImageFilters();
        }

        /**
         * Builds the thumbnails before binding, so the icons show previews as soon as the tool
         * appears.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Update preview thumbnails from the currently displayed image
            updatePreviews();
            defaultValueIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    // The original choice shows the unfiltered source and resets the stored filter
                    // settings, so pendingAction 11 writes the image unfiltered.
                    filterEffects = new net.belvavio.browses.utils.ImageFilters();
                    // sourceBitmap is the current preview before any filter, so this shows the
                    // unfiltered image.
                    midImage.setImageBitmap(sourceBitmap);
                }
            });
            // Each preset tap clears every highlight, marks its own icon's parent frame, and
            // previews the filter on sourceBitmap; the remaining presets repeat this with their
            // own method.
            beautifulIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) beautifulIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyNormalFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            blackWhiteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) blackWhiteIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyBlackWhiteFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            blackIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) blackIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyDarkFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            blossomIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) blossomIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyWarmFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            blueIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) blueIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyCoolFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            brightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) brightIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applySunsetFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) clearIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyFadeFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            creamIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) creamIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyRetroFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            delightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) delightIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyBrightFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            dunkelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) dunkelIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applySoftFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            dunkelBlackIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) dunkelBlackIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyMutedFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            greenIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) greenIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyGreenFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            lollipopIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) lollipopIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyBoldFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            purpleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) purpleIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyMagentaFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            redIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) redIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyRedFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            skyBlueIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) skyBlueIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyCyanFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            vintageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) vintageIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applySepiaFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
            yellowIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFilterSelection(true);
                    RelativeLayout borderLayout = (RelativeLayout) yellowIcon.getParent();
                    borderLayout.setBackground(getResources().getDrawable(R.drawable.border_check));
                    Bitmap filteredBitmap = filterEffects.applyYellowFilter(sourceBitmap);
                    midImage.setImageBitmap(filteredBitmap);
                }
            });
        }

        /**
         * Takes the current preview as the new source and renders each preset onto one thumbnail.
         * It runs when the tool opens and whenever filterDoneHandler shows a newly loaded file.
         */
        public void updatePreviews() {
            sourceBitmap = ((BitmapDrawable) midImage.getDrawable()).getBitmap();
            // All previews come from one 180×180 copy rather than the full image.
            Bitmap thumbnailBitmap = BitmapUtils.scale(sourceBitmap, 180, 180);
            defaultValueIcon.setImageBitmap(thumbnailBitmap);
            beautifulIcon.setImageBitmap(filterEffects.applyNormalFilter(thumbnailBitmap));
            blackWhiteIcon.setImageBitmap(filterEffects.applyBlackWhiteFilter(thumbnailBitmap));
            blackIcon.setImageBitmap(filterEffects.applyDarkFilter(thumbnailBitmap));
            blossomIcon.setImageBitmap(filterEffects.applyWarmFilter(thumbnailBitmap));
            blueIcon.setImageBitmap(filterEffects.applyCoolFilter(thumbnailBitmap));
            brightIcon.setImageBitmap(filterEffects.applySunsetFilter(thumbnailBitmap));
            clearIcon.setImageBitmap(filterEffects.applyFadeFilter(thumbnailBitmap));
            creamIcon.setImageBitmap(filterEffects.applyRetroFilter(thumbnailBitmap));
            delightIcon.setImageBitmap(filterEffects.applyBrightFilter(thumbnailBitmap));
            dunkelIcon.setImageBitmap(filterEffects.applySoftFilter(thumbnailBitmap));
            dunkelBlackIcon.setImageBitmap(filterEffects.applyMutedFilter(thumbnailBitmap));
            greenIcon.setImageBitmap(filterEffects.applyGreenFilter(thumbnailBitmap));
            lollipopIcon.setImageBitmap(filterEffects.applyBoldFilter(thumbnailBitmap));
            purpleIcon.setImageBitmap(filterEffects.applyMagentaFilter(thumbnailBitmap));
            redIcon.setImageBitmap(filterEffects.applyRedFilter(thumbnailBitmap));
            skyBlueIcon.setImageBitmap(filterEffects.applyCyanFilter(thumbnailBitmap));
            vintageIcon.setImageBitmap(filterEffects.applySepiaFilter(thumbnailBitmap));
            yellowIcon.setImageBitmap(filterEffects.applyYellowFilter(thumbnailBitmap));
        }

        /**
         * Clears every preset highlight. True means a preset was just picked, so the filter is
         * marked pending and the result button shows; false means a file was just loaded, so
         * nothing stays pending.
         */
        public void resetFilterSelection(boolean selected) {
            ((RelativeLayout) beautifulIcon.getParent()).setBackground(null);
            ((RelativeLayout) blackWhiteIcon.getParent()).setBackground(null);
            ((RelativeLayout) blackIcon.getParent()).setBackground(null);
            ((RelativeLayout) blossomIcon.getParent()).setBackground(null);
            ((RelativeLayout) blueIcon.getParent()).setBackground(null);
            ((RelativeLayout) brightIcon.getParent()).setBackground(null);
            ((RelativeLayout) clearIcon.getParent()).setBackground(null);
            ((RelativeLayout) creamIcon.getParent()).setBackground(null);
            ((RelativeLayout) delightIcon.getParent()).setBackground(null);
            ((RelativeLayout) dunkelIcon.getParent()).setBackground(null);
            ((RelativeLayout) dunkelBlackIcon.getParent()).setBackground(null);
            ((RelativeLayout) greenIcon.getParent()).setBackground(null);
            ((RelativeLayout) lollipopIcon.getParent()).setBackground(null);
            ((RelativeLayout) purpleIcon.getParent()).setBackground(null);
            ((RelativeLayout) redIcon.getParent()).setBackground(null);
            ((RelativeLayout) skyBlueIcon.getParent()).setBackground(null);
            ((RelativeLayout) vintageIcon.getParent()).setBackground(null);
            ((RelativeLayout) yellowIcon.getParent()).setBackground(null);
            if (selected) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, R.id.result);
                params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                resultButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                settingBar.setVisibility(View.VISIBLE);
                pendingAction = 11;
            } else {
                pendingAction = 0;
            }
        }

        /**
         * Restores the preview like the control tool, then recycles the view tree and clears
         * filterFragment so filterDoneHandler stops refreshing it.
         */
        @Override
        public void onDestroyView() {
            if (!getActivity().isFinishing()) {
                if (fileHistory.size() < 2) settingBar.setVisibility(View.GONE);
                if (currentEditFragment.isVisible()) {
                    midImage.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentEditFragment != null) ((EditFragment) currentEditFragment).loadImageFromPath(currentPath);
                        }
                    });
                }
            }
            BrowserUtils.recycleView(filterRoot);
            filterRoot = null;
            filterFragment = null;
            super.onDestroyView();
        }
    }

    /**
     * Brightness, contrast, chroma and alpha sliders. Each value list works as a stack: index 0
     * holds the live slider value and index 1 the last applied one, so choosing a tab puts the bar
     * back to what the written file has.
     */
    public static class ColorToneFragment extends Fragment {
        private ImageView brightnessIcon, contrastIcon, chromaIcon, alphaIcon;
        private LinearLayout brightnessButton, contrastButton, chromaButton, alphaButton;
        private LinearLayout colorSetLayout;
        private SeekBar colorSeekBar;
        private Bitmap sourceBitmap;
        /**
         * Chosen tab: 0 none, 1 brightness, 2 contrast, 3 chroma, 4 alpha; with 0 a slider touch
         * changes nothing.
         */
        private int selectedTab;

        /**
         * The four lists always change together, so they keep equal lengths and matching indexes.
         */
        private ArrayList<Integer> brightnessValues, contrastValues, chromaValues, alphaValues;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.edit_colortone, container, false);
            if (MainActivity.customTypeface != null) BrowserViewUtils.applyTypeface(view, MainActivity.customTypeface);
            brightnessIcon = view.findViewById(R.id.brightnessIcon);
            contrastIcon = view.findViewById(R.id.contrastIcon);
            chromaIcon = view.findViewById(R.id.chromaIcon);
            alphaIcon = view.findViewById(R.id.alphaIcon);
            colorSetLayout = view.findViewById(R.id.colorSet);
            colorSeekBar = view.findViewById(R.id.color_ProgressBar);
            MainActivity.settings.setThumbPreview(colorSeekBar, R.drawable.thum, 20);
            brightnessButton = view.findViewById(R.id.brightness);
            contrastButton = view.findViewById(R.id.contrast);
            chromaButton = view.findViewById(R.id.chroma);
            alphaButton = view.findViewById(R.id.alpha);
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            filterEffects = new net.belvavio.browses.utils.ImageFilters();
            brightnessValues = new ArrayList<>();
            contrastValues = new ArrayList<>();
            chromaValues = new ArrayList<>();
            alphaValues = new ArrayList<>();
            // A start of 100 gives an offset of 0 in applyProgress, and alpha's 200 gives a factor
            // of 1.0.
            brightnessValues.add(100);
            contrastValues.add(100);
            chromaValues.add(100);
            alphaValues.add(200);
            // Copies the start values so each list holds two entries and index 1 exists for the
            // tab buttons.
            duplicateFirstValues();
            selectedTab = 0;
        }

        /**
         * Takes midImage's current bitmap as the base every slider change is applied to;
         * filterDoneHandler calls it after each load so adjustments start from the written file.
         */
        public void loadSourceBitmap() {
            sourceBitmap = ((BitmapDrawable) midImage.getDrawable()).getBitmap();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Take the source bitmap from the displayed image
            loadSourceBitmap();
            colorSetLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });
            brightnessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    brightnessButton.setBackgroundColor(Color.parseColor("#070606"));
                    contrastButton.setBackgroundColor(Color.parseColor("#181717"));
                    chromaButton.setBackgroundColor(Color.parseColor("#181717"));
                    alphaButton.setBackgroundColor(Color.parseColor("#181717"));
                    brightnessIcon.setImageDrawable(getResources().getDrawable(R.drawable.brightness2));
                    contrastIcon.setImageDrawable(getResources().getDrawable(R.drawable.contrast));
                    chromaIcon.setImageDrawable(getResources().getDrawable(R.drawable.chroma));
                    alphaIcon.setImageDrawable(getResources().getDrawable(R.drawable.alpha));
                    colorSetLayout.setVisibility(View.VISIBLE);
                    // The bar shows the last applied brightness at index 1, not an unapplied drag.
                    colorSeekBar.setProgress(brightnessValues.get(1));
                    selectedTab = 1;
                }
            });

            contrastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    brightnessButton.setBackgroundColor(Color.parseColor("#181717"));
                    contrastButton.setBackgroundColor(Color.parseColor("#070606"));
                    chromaButton.setBackgroundColor(Color.parseColor("#181717"));
                    alphaButton.setBackgroundColor(Color.parseColor("#181717"));
                    brightnessIcon.setImageDrawable(getResources().getDrawable(R.drawable.brightness));
                    contrastIcon.setImageDrawable(getResources().getDrawable(R.drawable.contrast2));
                    chromaIcon.setImageDrawable(getResources().getDrawable(R.drawable.chroma));
                    alphaIcon.setImageDrawable(getResources().getDrawable(R.drawable.alpha));
                    colorSetLayout.setVisibility(View.VISIBLE);
                    colorSeekBar.setProgress(contrastValues.get(1));
                    selectedTab = 2;
                }
            });

            chromaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    brightnessButton.setBackgroundColor(Color.parseColor("#181717"));
                    contrastButton.setBackgroundColor(Color.parseColor("#181717"));
                    chromaButton.setBackgroundColor(Color.parseColor("#070606"));
                    alphaButton.setBackgroundColor(Color.parseColor("#181717"));
                    brightnessIcon.setImageDrawable(getResources().getDrawable(R.drawable.brightness));
                    contrastIcon.setImageDrawable(getResources().getDrawable(R.drawable.contrast));
                    chromaIcon.setImageDrawable(getResources().getDrawable(R.drawable.chroma2));
                    alphaIcon.setImageDrawable(getResources().getDrawable(R.drawable.alpha));
                    colorSetLayout.setVisibility(View.VISIBLE);
                    colorSeekBar.setProgress(chromaValues.get(1));
                    selectedTab = 3;
                }
            });

            alphaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    brightnessButton.setBackgroundColor(Color.parseColor("#181717"));
                    contrastButton.setBackgroundColor(Color.parseColor("#181717"));
                    chromaButton.setBackgroundColor(Color.parseColor("#181717"));
                    alphaButton.setBackgroundColor(Color.parseColor("#070606"));
                    brightnessIcon.setImageDrawable(getResources().getDrawable(R.drawable.brightness));
                    contrastIcon.setImageDrawable(getResources().getDrawable(R.drawable.contrast));
                    chromaIcon.setImageDrawable(getResources().getDrawable(R.drawable.chroma));
                    alphaIcon.setImageDrawable(getResources().getDrawable(R.drawable.alpha2));
                    colorSetLayout.setVisibility(View.VISIBLE);
                    colorSeekBar.setProgress(alphaValues.get(1));
                    selectedTab = 4;
                }
            });

            // The touch is handled here rather than by the SeekBar: the finger's x position maps
            // linearly onto 0 to 200.
            colorSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    int actionCode = action & MotionEvent.ACTION_MASK;
                    if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_MOVE) {
                        float xValue = event.getX();
                        // At a quarter of the width the level is 0.25 * 200 = 50, which
                        // applyProgress turns into an offset of -50.
                        int level = (int) (xValue / view.getWidth() * 200);
                        colorSeekBar.setProgress(level);
                        applyProgress(level);
                    }
                    // Returning true consumes the event, so the bar's own drag handling does not
                    // run.
                    return true;
                }
            });
        }

        /**
         * Stores the level in slot 0 of the chosen tab and previews the matching filter on
         * sourceBitmap; each move starts from the source, so moves never stack.
         */
        private void applyProgress(int level) {
            Bitmap resultBitmap;
            if (selectedTab == 1) {
                brightnessValues.set(0, level);
                // Apply an offset-based brightness filter (level-100 converts 0-200 range to -100..+100)
                resultBitmap = filterEffects.applyBrightnessFilter(sourceBitmap, level - 100);
                midImage.setImageBitmap(resultBitmap);
            } else if (selectedTab == 2) {
                contrastValues.set(0, level);
                resultBitmap = filterEffects.applyContrastFilter(sourceBitmap, level - 100);
                midImage.setImageBitmap(resultBitmap);
            } else if (selectedTab == 3) {
                chromaValues.set(0, level);
                resultBitmap = filterEffects.applySaturationFilter(sourceBitmap, level - 100);
                midImage.setImageBitmap(resultBitmap);
            } else if (selectedTab == 4) {
                alphaValues.set(0, level);
                // Alpha uses the level as a fraction of 200: 150 gives 0.75 and 200 gives 1.0.
                resultBitmap = filterEffects.applyAlphaFilter(sourceBitmap, level / 200f * 1.0f);
                midImage.setImageBitmap(resultBitmap);
            } else {
                return;
            }
            // Only reached when a tab was chosen, so a touch with no tab leaves nothing pending.
            updateActionState(true);
        }

        /**
         * true marks a color tone edit as pending and shows the result button; false clears the
         * pending code.
         */
        public void updateActionState(boolean changed) {
            if (changed) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                params.addRule(RelativeLayout.START_OF, R.id.result);
                params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                resultButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                settingBar.setVisibility(View.VISIBLE);
                pendingAction = 21;
            } else {
                pendingAction = 0;
            }
        }

        /**
         * Re-clicks the chosen tab so its listener reloads the bar from index 1; with 0 nothing
         * happens.
         */
        private void selectTab(int selected) {
            if (selected == 1) brightnessButton.performClick();
            else if (selected == 2) contrastButton.performClick();
            else if (selected == 3) chromaButton.performClick();
            else if (selected == 4) alphaButton.performClick();
        }

        /**
         * Pushes a copy of each front value after a result is applied. Brightness trace: start
         * [100, 100], drag to 150 gives [150, 100], apply gives [150, 150, 100]. It also reloads
         * sourceBitmap from the preview; the null check skips all of this before the lists exist.
         */
        public void duplicateFirstValues() {
            if (brightnessValues != null && brightnessValues.size() > 0) {
                loadSourceBitmap();
                brightnessValues.add(0, brightnessValues.get(0));
                contrastValues.add(0, contrastValues.get(0));
                chromaValues.add(0, chromaValues.get(0));
                alphaValues.add(0, alphaValues.get(0));
            }
        }

        /**
         * Pops the front entry on rollback but never below two: [150, 150, 100] becomes [150,
         * 100], and the tab's bar returns to 100.
         */
        public void removeLatestValues() {
            if (brightnessValues != null && brightnessValues.size() > 2) {
                brightnessValues.remove(0);
                contrastValues.remove(0);
                chromaValues.remove(0);
                alphaValues.remove(0);
                brightnessValues.trimToSize();
                contrastValues.trimToSize();
                chromaValues.trimToSize();
                alphaValues.trimToSize();
                selectTab(selectedTab);
            }
        }

        /**
         * Hides the slider panel, restores the preview like the other tools, and clears
         * colorToneFragment so filterDoneHandler and the result button stop calling into it.
         */
        @Override
        public void onDestroyView() {
            if (!getActivity().isFinishing()) {
                colorSetLayout.setVisibility(View.GONE);
                if (fileHistory.size() < 2) settingBar.setVisibility(View.GONE);
                if (currentEditFragment.isVisible()) {
                    midImage.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentEditFragment != null) ((EditFragment) currentEditFragment).loadImageFromPath(currentPath);
                        }
                    });
                }
            }
            colorToneFragment = null;
            super.onDestroyView();
        }
    }

    /**
     * Resets all static edit state for this instance; delayHandler and the overlay are built here
     * because the listeners bound in onActivityCreated use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glide = Glide.with(this);
        currentEditFragment = this;
        fileHistory = new ArrayList<>();
        rotation = 0;
        mirrored = false;
        operationOrder = 0;
        pendingAction = 0;
        delayHandler = new Handler();
        loadingOverlay = new LoadingDialog(getContext());
    }

    /**
     * Binds the shared static views that the nested fragments and handlers use, and clears
     * resultPath for the new session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit, container, false);
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(rootView, MainActivity.customTypeface);
        }
        ((UploadActivity) getActivity()).hideBottomBar();
        resultPath = null;
        midImage = rootView.findViewById(R.id.midImage);
        controlMenu = rootView.findViewById(R.id.controlMenu);
        filterMenu = rootView.findViewById(R.id.filterMenu);
        colorMenu = rootView.findViewById(R.id.colorMenu);
        settingBar = rootView.findViewById(R.id.setBar);
        resultButton = rootView.findViewById(R.id.result);
        rollbackButton = rootView.findViewById(R.id.rollback);
        cancelButton = rootView.findViewById(R.id.cancel);
        saveButton = rootView.findViewById(R.id.save);
        dragRect = rootView.findViewById(R.id.dragRect);
        return rootView;
    }

    /**
     * Without a file argument no listeners are bound and nothing loads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            currentPath = args.getString("file");
            File file = new File(currentPath);
            setFileName(file);
            {
                // On the fresh list from onCreate, either branch leaves the opened file as the
                // only entry, which later edits push behind.
                if (fileHistory.size() > 0) {
                    fileHistory.add(0, file);
                } else {
                    fileHistory.add(file);
                }
            }
            // The overlay stays up until filterDoneHandler shows the image. Loading is posted to
            // the preview so it runs after layout, when the measured size used for decoding is
            // known.
            loadingOverlay.show();
            midImage.post(new Runnable() {
                @Override
                public void run() {
                    loadImageFromPath(currentPath);
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveCopyToGallery(resultPath);
                }
            });

            // Result button: runs the pending action after a short delay, with the overlay shown
            // meanwhile.
            resultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // widthInput is non-null only while the size tool is open, so the keyboard is
                    // hidden only then.
                    if (EditControlFragment.widthInput != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(EditControlFragment.widthInput.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(EditControlFragment.heightInput.getWindowToken(), 0);
                    }
                    loadingOverlay.show();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // runEditAction returns once its thread starts, so the duplicate below
                            // runs on this thread while the write is still in progress.
                            runEditAction(pendingAction);
                            // Reload the color tone source and keep a copy of its values for rollback
                            if (colorToneFragment != null) {
                                ((ColorToneFragment) colorToneFragment).duplicateFirstValues();
                            }
                        }
                    }, 400);
                }
            });

            rollbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Needs at least one edit. Example: [edit2, edit1, original] drops edit2,
                    // resultPath becomes edit1 and save stays visible; from [edit1, original] it
                    // drops edit1, resultPath becomes null and save hides.
                    if (fileHistory.size() > 1) {
                        loadingOverlay.show();
                        dragRect.setVisibility(View.GONE);
                        resultButton.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rollbackButton.getLayoutParams();
                        params.addRule(RelativeLayout.START_OF, 0);
                        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                        // The file is deleted before the scan broadcast, so the scanner sees it
                        // gone.
                        fileHistory.get(0).delete();
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileHistory.get(0))));
                        fileHistory.remove(0);
                        fileHistory.trimToSize();
                        resultPath = fileHistory.size() > 1 ? fileHistory.get(0).toString() : null;
                        updateRollbackVisibility();
                        if (fileHistory.size() > 1) saveButton.setVisibility(View.VISIBLE);
                        else saveButton.setVisibility(View.GONE);
                        if (colorToneFragment != null && colorToneFragment.isVisible()) {
                            ((ColorToneFragment) colorToneFragment).removeLatestValues();
                        }
                        // Loads the now-newest file through filterDoneHandler, which also
                        // refreshes an open tool; setFileName then makes it currentPath for the
                        // next edit.
                        loadImageAndFilter(fileHistory.get(0));
                        setFileName(fileHistory.get(0));
                    }
                }
            });

            // Cancel: deletes every edit and shows the original again.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadingOverlay.show();
                    if (fileHistory.size() > 1) {
                        // Remove every edit, newest first, keeping the original at the end
                        for (int i = fileHistory.size() - 2; i >= 0; i--) {
                            fileHistory.get(i).delete();
                            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileHistory.get(i))));
                            fileHistory.remove(i);
                        }
                    }
                    fileHistory.trimToSize();
                    setFileName(fileHistory.get(0));
                    // Loads through imageLoadedHandler, which can also step back out of the open
                    // tool.
                    loadImageInBackground(fileHistory.get(0), true);
                }
            });

            // Menu codes: 101 opens the control tools, 102 the filters, 103 the color tone
            // sliders.
            controlMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFragment(101);
                }
            });

            filterMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFragment(102);
                }
            });

            colorMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFragment(103);
                }
            });
        }
    }

    /**
     * On leaving, the middle history files are deleted, keeping the newest edit and the original:
     * from [e3, e2, e1, original] it deletes e2 and e1. With no edit resultPath is nulled first,
     * so no folder opens.
     */
    @Override
    public void onDestroyView() {
        if (fileHistory.size() <= 1) {
            resultPath = null;
        } else if (fileHistory.size() > 1) {
            for (int i = 1; i < fileHistory.size() - 1; i++) {
                fileHistory.get(i).delete();
            }
        }
        midImage.setImageBitmap(null);
        ((UploadActivity) getActivity()).showBottomBar();
        // A non-null resultPath, either the newest edit or the gallery copy, is opened in the
        // upload screen.
        if (resultPath != null) ((UploadActivity) getActivity()).openFolder(resultPath);
        ((UploadActivity) getActivity()).showGrid();
        // The static view fields are cleared because they would otherwise keep this view tree
        // reachable after the fragment is gone.
        BrowserUtils.recycleView(rootView);
        midImage = null;
        dragRect = null;
        resultButton = null;
        cancelButton = null;
        rollbackButton = null;
        saveButton = null;
        currentEditFragment = null;
        fileHistory = null;
        settingBar = null;
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Writes the pending edit on a new thread: unwritten mirroring and rotation come first
     * whatever the action, then the action itself. Each written file becomes currentPath through
     * addToHistory, so later steps read earlier output. A counter lets only the last transform
     * reload the preview: with rotation 90, mirrored and type 2 it starts at 2, the mirror writes
     * without reload and drops it to 1, then the rotation writes with reload.
     */
    public void runEditAction(final int type) {
        new Thread() {
            @Override
            public void run() {
                int rotateOperationCount = 0;
                if (rotation > 0) rotateOperationCount = 1;
                if (mirrored) rotateOperationCount = rotateOperationCount + 1;
                // operationOrder 1 means the mirror is written first and the rotation last; the
                // rotate and mirror controls keep the recorded state in that form. operationOrder
                // 2 reverses the order. The file then ends with the same orientation the preview
                // showed.
                if (operationOrder == 1) {
                    // The mirror reloads only when it is the sole transform and the action is a
                    // mirror; any later step would replace the preview anyway.
                    if (mirrored) {
                        if (rotateOperationCount == 1 && type == 3) {
                            mirrorImage(true);
                        } else {
                            mirrorImage(false);
                        }
                        rotateOperationCount = rotateOperationCount - 1;
                    }
                    if (rotation > 0) {
                        if (rotateOperationCount == 1 && (type == 2 || type == 3)) {
                            rotateImage(true);
                        } else {
                            rotateImage(false);
                        }
                    }
                } else if (operationOrder == 2) {
                    if (rotation > 0) {
                        if (rotateOperationCount == 1 && type == 2) {
                            rotateImage(true);
                        } else {
                            rotateImage(false);
                        }
                        rotateOperationCount = rotateOperationCount - 1;
                    }
                    if (mirrored) {
                        if (rotateOperationCount == 1 && type == 3) {
                            mirrorImage(true);
                        } else {
                            mirrorImage(false);
                        }
                    }
                }
                final double resizeRatio;
                // Crop, mosaic, resize and the two filter codes are written after the transforms,
                // so a crop after a rotate works on the rotated file.
                if (type == 1) { applyCropPreset(true); }
                else if (type == 4) {
                    // Mosaic strength scaled by the longer side of the image
                    int longSide = midImage.getDrawable().getIntrinsicHeight() > midImage.getDrawable().getIntrinsicWidth() ? midImage.getDrawable().getIntrinsicHeight() : midImage.getDrawable().getIntrinsicWidth();
                    // The ratio shrinks as the preview grows: a 2150-pixel long side gives 0.1 /
                    // (2150 / 430) = 0.02, and the large setting below gives 0.04 / 5 = 0.008. The
                    // long side comes from the drawable, the loaded preview, not the file.
                    resizeRatio = 0.1 / (longSide / 430.0);
                    resizeScaled(resizeRatio, true); }
                else if (type == 5) {
                    int longSide = midImage.getDrawable().getIntrinsicHeight() > midImage.getDrawable().getIntrinsicWidth() ? midImage.getDrawable().getIntrinsicHeight() : midImage.getDrawable().getIntrinsicWidth();
                    resizeRatio = 0.04 / (longSide / 430.0);
                    resizeScaled(resizeRatio, true); }
                else if (type == 6) resizeToInput(true);
                else if (type == 11) importFromUri(currentPath);
                else if (type == 21) importFromPath(currentPath);
                // All pending state is cleared after writing, so a second press of result writes
                // nothing new.
                rotation = 0;
                mirrored = false;
                pendingAction = 0;
                loadingDoneHandler.sendEmptyMessage(0);
            }
        }.start();
    }
    /**
     * Writes through dragRect.saveScaled with the ratio; a null file means nothing was written, so
     * history and resultPath stay as they were.
     */
    private void resizeScaled(double ratio, boolean reload) {
        File resultFile = dragRect.saveScaled(midImage, currentPath, ratio);
        boolean success = addToHistory(resultFile, reload);
        if (success) {
            dragRollbackHandler.sendEmptyMessage(0);
            resultPath = resultFile.toString();
        }
    }

    /**
     * Loads a file on a worker thread and posts it to imageLoadedHandler; cancel uses this path.
     */
    private void loadImageInBackground(final File file, final boolean refresh) {
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = midImage.getMeasuredWidth();
            viewHeight = midImage.getMeasuredHeight();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // submit().get() blocks this worker thread until Glide finishes; override with
                    // centerInside fits the decode within the preview box, and the memory cache is
                    // skipped.
                    loadedBitmap = glide.asBitmap().load(file).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).override(viewWidth, viewHeight).centerInside()).submit().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                // On a failed load loadedBitmap keeps the previous bitmap, which is posted again.
                imageLoadedHandler.obtainMessage(0, loadedBitmap).sendToTarget();
            }
        }.start();
    }

    /**
     * Splits the name at its last dot: photo.jpg gives photo, while a name whose only dot is
     * first, like .jpg, keeps the whole name.
     */
    private void setFileName(File file) {
        int pos = file.getName().lastIndexOf(".");
        if (pos > 0) {
            baseName = file.getName().substring(0, pos);
            file.getName().substring(pos + 1);
        } else {
            baseName = file.getName();
        }
        // Updating currentPath here is what makes the next edit load this file.
        currentPath = file.toString();
    }

    /**
     * Loads a path on a worker thread and posts it to filterDoneHandler; the nested tools call
     * this to drop unwritten preview changes.
     */
    public void loadImageFromPath(final String path) {
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = midImage.getMeasuredWidth();
            viewHeight = midImage.getMeasuredHeight();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Skip loading once the fragment has no activity
                    if (getActivity() == null) return;
                    loadedBitmap = glide.asBitmap().load(path).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).override(viewWidth, viewHeight).centerInside()).submit().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                filterDoneHandler.obtainMessage(0, loadedBitmap).sendToTarget();
            }
        }.start();
    }

    /**
     * Loads a written file on a worker thread and posts it to filterDoneHandler, which refreshes
     * any open tool.
     */
    public void loadImageAndFilter(final File file) {
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = midImage.getMeasuredWidth();
            viewHeight = midImage.getMeasuredHeight();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    loadedBitmap = glide.asBitmap().load(file).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).override(viewWidth, viewHeight).centerInside()).submit().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                filterDoneHandler.obtainMessage(0, loadedBitmap).sendToTarget();

            }
        }.start();
    }

    /**
     * Pushes a written file to the front, optionally reloads the preview, makes it currentPath and
     * asks scanHandler to switch the bar; returns false for a null file or any exception. Called
     * from worker threads.
     */
    private boolean addToHistory(File file, boolean reload) {
        try {
            if (file != null) {
                if (fileHistory.size() > 0) {
                    fileHistory.add(0, file);
                } else {
                    fileHistory.add(file);
                }
                if (reload) loadImageAndFilter(file);
                setFileName(file);
                // Goes through scanHandler because the broadcast and button changes run on the
                // fragment's thread.
                scanHandler.obtainMessage(0, file).sendToTarget();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the current file through the shared filterEffects and records the output as the
     * result.
     */
    private void importFromUri(final String uriString) {
        File resultFile = filterEffects.saveToTempFile(uriString);
        boolean added = addToHistory(resultFile, true);
        if (added) resultPath = resultFile.toString();
    }

    /**
     * Same steps as importFromUri; the color tone action uses this one.
     */
    private void importFromPath(final String path) {
        File resultFile = filterEffects.saveToTempFile(path);
        boolean added = addToHistory(resultFile, true);
        if (added) resultPath = resultFile.toString();
    }

    /**
     * Copies the result file byte for byte into a Browser folder in external storage under a
     * unique .jpg name, then hands over to saveHandler; a missing source or I/O error only
     * dismisses the overlay.
     */
    private void saveCopyToGallery(final String outputPath) {
        loadingOverlay.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Browser";
                File dir = new File(filePath);
                if (!dir.exists()) dir.mkdirs();
                // The unique base name comes from settings for that folder, so an existing copy is
                // not overwritten.
                File dirFile = new File(filePath, MainActivity.settings.uniqueFileBaseName(filePath, baseName, "jpg") + ".jpg");
                try {
                    FileInputStream inputStream = new FileInputStream(outputPath);
                    FileOutputStream outputStream = new FileOutputStream(dirFile);
                    FileChannel fileChannelIn = inputStream.getChannel();
                    FileChannel fileChannelOut = outputStream.getChannel();
                    // transferTo copies the whole file from position 0 in one call.
                    fileChannelIn.transferTo(0, fileChannelIn.size(), fileChannelOut);
                    fileChannelOut.close();
                    fileChannelIn.close();
                    outputStream.close();
                    inputStream.close();
                    // resultPath now names the gallery copy, which saveHandler registers and
                    // onDestroyView opens.
                    resultPath = dirFile.getAbsolutePath();
                    saveHandler.sendEmptyMessage(0);
                } catch (FileNotFoundException e) {
                    loadingDoneHandler.sendEmptyMessage(0);
                } catch (IOException e) {
                    loadingDoneHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Main-thread handler for the result button's delay.
     */
    private Handler delayHandler;

    /**
     * Each tool replaces the previous one in the bottom container and goes on the back stack, so
     * the back action removes it and runs its onDestroyView restore; commitAllowingStateLoss
     * commits even after the state is saved.
     */
    private void showFragment(int type) {
        Fragment nextFragment = createFragment(type);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.bottomView, nextFragment);
        transaction.addToBackStack((String) null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the tool for a menu code and records the filter and color tone instances in their
     * static fields.
     */
    private Fragment createFragment(int type) {
        Fragment nextFragment;
        switch (type) {
            // Any other code gives null.
            default: nextFragment = null; break;
            case 101: nextFragment = new EditControlFragment(); break;
            case 102: nextFragment = new FilterFragment(); filterFragment = nextFragment; break;
            case 103: nextFragment = new ColorToneFragment(); colorToneFragment = nextFragment; break;
        }
        return nextFragment;
    }

    /**
     * Writes the area chosen in dragRect through saveNamed; on success hides the rectangle and
     * makes the file the result.
     */
    private void applyCropPreset(boolean reload) {
        File result = dragRect.saveNamed(midImage, currentPath, baseName, 1);
        if (addToHistory(result, reload)) {
            dragHideHandler.sendEmptyMessage(0);
            resultPath = result.toString();
        }
    }

    /**
     * Resizes the current file to the typed size; bad input ends in a toastHandler message and
     * writes nothing.
     */
    private void resizeToInput(boolean reload) {
        String widthTxt = EditControlFragment.widthInput.getText().toString().replaceAll("[^0-9]", "");
        String heightTxt = EditControlFragment.heightInput.getText().toString().replaceAll("[^0-9]", "");
        // Fields with no digits at all strip to an empty string and give message 1.
        if (widthTxt.equals("") || heightTxt.equals("")) {
            toastHandler.sendEmptyMessage(1);
        } else {
            int width = Integer.parseInt(widthTxt);
            int height = Integer.parseInt(heightTxt);
            // The size is accepted when either side reaches 64 px and neither side is zero. Both
            // sides below 64, or a zero side, shows message 2.
            if ((width >= 64 || height >= 64) && width > 0 && height > 0) {
                // The long product keeps large inputs from wrapping: 4000 × 4000 = 16,000,000
                // passes, while 4001 × 4000 is refused with message 3.
                if (((long) width * height) > 16000000) {
                    toastHandler.sendEmptyMessage(3);
                } else {
                    // The full file is decoded and scaled exactly to the typed numbers, so the
                    // ratio lock only shapes what the fields show.
                    Bitmap bitmapSource = BitmapUtils.loadBitmap(currentPath);
                    Bitmap bitmapResult = Bitmap.createScaledBitmap(bitmapSource, width, height, true);
                    try {
                        // Output goes to a temp file marked deleteOnExit; rollback and cancel
                        // delete it earlier.
                        File tempFile = File.createTempFile("tmp_", ".jpg");
                        tempFile.deleteOnExit();
                        FileOutputStream outputStream = new FileOutputStream(tempFile);
                        bitmapResult.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                        BitmapUtils.recycle(bitmapResult);
                        BitmapUtils.recycle(bitmapSource);
                        boolean added = addToHistory(tempFile, reload);
                        if (added) {
                            resultHideHandler.sendEmptyMessage(0);
                            resultPath = tempFile.toString();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    BitmapUtils.recycle(bitmapResult);
                    BitmapUtils.recycle(bitmapSource);
                }
            } else {
                toastHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Writes currentPath turned by the whole pending rotation in one step, so three taps write one
     * 270-degree turn, as a new JPEG at quality 100.
     */
    private void rotateImage(boolean reload) {
        Bitmap bitmapSource = BitmapUtils.loadBitmap(currentPath);
        // rotation is read here on the worker thread and reset only after runEditAction finishes.
        Bitmap bitmapTransform = BitmapUtils.rotate(bitmapSource, rotation);
        Bitmap bitmapResult = Bitmap.createBitmap(bitmapTransform, 0, 0, bitmapTransform.getWidth(), bitmapTransform.getHeight());
        try {
            File tempFile = File.createTempFile("tmp_", ".jpg");
            tempFile.deleteOnExit();
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            bitmapResult.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            boolean added = addToHistory(tempFile, reload);
            if (added) {
                rotationHideHandler.sendEmptyMessage(0);
                resultPath = tempFile.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapUtils.recycle(bitmapResult);
        BitmapUtils.recycle(bitmapTransform);
        BitmapUtils.recycle(bitmapSource);
    }

    /**
     * Writes currentPath flipped horizontally as a new JPEG at quality 100; in mirror-first order
     * its output is the file the rotation step then loads.
     */
    private void mirrorImage(boolean reload) {
        Bitmap bitmapSource = BitmapUtils.loadBitmap(currentPath);
        Matrix matrix = new Matrix();
        // Same flip as the preview's mirror button, so the file matches what was shown.
        matrix.preScale(-1, 1);
        Bitmap bitmapTransform = Bitmap.createBitmap(bitmapSource, 0, 0, bitmapSource.getWidth(), bitmapSource.getHeight(), matrix, true);
        try {
            File tempFile = File.createTempFile("tmp_", ".jpg");
            tempFile.deleteOnExit();
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            bitmapTransform.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            boolean added = addToHistory(tempFile, reload);
            if (added) {
                rotationHideHandler.sendEmptyMessage(0);
                resultPath = tempFile.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapUtils.recycle(bitmapTransform);
        BitmapUtils.recycle(bitmapSource);
    }

    /**
     * Rollback has something to undo only when an edit sits above the original.
     */
    private void updateRollbackVisibility() {
        if (fileHistory.size() > 1) rollbackButton.setVisibility(View.VISIBLE);
        else rollbackButton.setVisibility(View.GONE);
    }

}

/*
 * Shows a slider dialog that changes either the page body's opacity (mode 0) or the window
 * brightness (any other mode) while the user drags. Callers pass mode and stored value to
 * setValues, then call show, which builds the layout, hands it to the parent dialog as its custom
 * view and attaches the listeners. A "default" checkbox greys out and disables the slider.
 */
package net.belvavio.browses.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BrowserViewUtils;

public class BrightnessDialog extends MessageDialog {
    private Activity activity;
    private SeekBar seekBar;
    private CheckBox defaultBox;

    private int mode;
    private int value;

    public BrightnessDialog(Activity context, String message) {
        super(context, R.style.NewDialog, message);
        activity = context;
    }

    /**
     * Must be called before show, which turns value into the starting slider position.
     */
    public void setValues(int mode, int value) {
        this.mode = mode;
        this.value = value;
    }

    /**
     * Works only after show, which creates seekBar and defaultBox; before that both fields are
     * null.
     */
    public int getProgress() {
        return seekBar.getProgress();
    }

    public boolean isDefaultChecked() { return defaultBox.isChecked(); }

    @Override
    public void show() {
        final View layout = activity.getLayoutInflater().inflate(R.layout.control_dialog, null);
        final Typeface face = MainActivity.customTypeface;
        if(face != null) {
            BrowserViewUtils.applyTypeface(layout, face);
        }
        defaultBox = (CheckBox) layout.findViewById(R.id.defaultValue);
        seekBar = (SeekBar) layout.findViewById(R.id.progressBar);
        // The slider runs 0 to 60 and the mode's base is subtracted: mode 0 with value 50 starts
        // at 25, and another mode with value 40 starts at 30.
        seekBar.setMax(60);
        seekBar.setProgress(value - (mode == 0 ? 25 : 10));
        final TextView text = layout.findViewById(R.id.text);
        text.setText(String.valueOf(seekBar.getProgress()));
        // Set before super.show, because the parent's onCreate, which runs on the first show, adds
        // the custom view.
        setCustomView(layout);

        // A back press or outside tap goes through the cancel button's click, so the caller's
        // cancel listener runs here too.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clickCancel();
            }
        });
        super.show();

        final TextView defaultText = (TextView) layout.findViewById(R.id.defaultText);
        final TextView brightText = (TextView) layout.findViewById(R.id.brightText);
        // Attached after the first setProgress, so opening the dialog does not change anything by
        // itself. Mode 0 gives alpha 0.25 to 0.85 (progress 25 gives 0.5), and the other mode
        // gives brightness 0.1 to 0.7.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if(mode == 0) MainActivity.activeInstance.setBodyAlpha(0.25f + progress/100f);
                else BrowserViewUtils.setWindowBrightness(activity, progress/100f + 0.1f);
                text.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {}

            @Override
            public void onStopTrackingTouch(SeekBar sb) {}
        });

        defaultBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float opacity;
                if(defaultBox.isChecked()) {
                    opacity = 0.45f;
                    seekBar.setEnabled(false);
                } else {
                    opacity = 1.0f;
                    seekBar.setEnabled(true);
                }
                seekBar.setAlpha(opacity);
                text.setAlpha(opacity);
                brightText.setAlpha(opacity);
            }
        });

        defaultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends label taps through the checkbox, so its state flips and the dimming
                // listener above runs.
                defaultBox.performClick();
            }
        });
    }
}

/*
 * Shows On/Off labels on a switch and styles them by checked state: white when on, black when off,
 * with the app's custom typeface when one is set. It registers itself as the superclass listener,
 * so each checked change restyles the labels first and is then passed on to the caller's listener.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;

public class ColorSwitch extends Switch implements CompoundButton.OnCheckedChangeListener {
    /**
     * The caller's listener, called after the restyle; once it is set, later calls to
     * setOnCheckedChangeListener leave it unchanged.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public ColorSwitch(final Context context) {
        super(context);
    }

    /**
     * Only this constructor applies the selector drawables, the zero minimum width and the On/Off
     * text; the one-argument constructor keeps the platform defaults.
     */
    public ColorSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setSwitchMinWidth(0);
        this.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track_selector, context.getTheme()));
        this.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_selector, context.getTheme()));
        setTextOff("Off");
        setTextOn("On");
        setShowText(true);
    }
    private void updateTextAppearance(boolean isChecked) {
        setSwitchTextAppearance(getContext(), isChecked? R.style.white : R.style.black);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        updateTextAppearance(isChecked);
        if (checkedChangeListener != null)
            checkedChangeListener.onCheckedChanged(buttonView, isChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Exceptions from restyling are dropped, so the checked state set above stands even when
        // the appearance can't be updated.
        try {
            updateTextAppearance(checked);
        }catch (Exception ignored) {}
    }

    @Override
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        if (checkedChangeListener == null) {
            checkedChangeListener = listener;
        }

        // The switch always registers itself with the superclass, so onCheckedChanged runs for
        // every change.
        super.setOnCheckedChangeListener(this);
    }

    @Override
    public void setSwitchTextAppearance(Context context, int resId) {
        super.setSwitchTextAppearance(context, resId);
        Typeface custom = MainActivity.customTypeface;
        // Applied after the style, so the custom typeface replaces any typeface the style sets.
        if(custom != null) {
            setSwitchTypeface(custom);
        }
    }
}

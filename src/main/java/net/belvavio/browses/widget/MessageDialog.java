/*
 * Dialog with a title, a message, OK and cancel buttons and an optional custom view. Setters store
 * their values in fields, and the ones that check for views also push the value to views that
 * already exist. onCreate, which runs on the first show, inflates the layout and applies
 * everything stored so far. Listeners and the custom view therefore must be set before show.
 * clickCancel, setOkEnabled and setPerformText need the views, so they must come after show.
 */
package net.belvavio.browses.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BrowserViewUtils;

public class MessageDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private TextView okView;
    private TextView cancelView;
    private String titleText;

    private String message;
    private String okText;
    private String cancelText;
    private LinearLayout customContainer;
    private View customView;
    private View.OnClickListener cancelListener;
    private View.OnClickListener okListener;
    private TextUtils.TruncateAt ellipsize;
    private CheckBox performCheck;

    /**
     * r is the theme style resource handed to Dialog.
     */
    public MessageDialog(Context context, int r, String message) {
        super(context, r);
        this.message = message;
    }

    public MessageDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    /**
     * Clicks are attached to the button text's parent, so clicking that parent runs the same
     * listener a tap would.
     */
    public void clickCancel() {
        ((View)cancelView.getParent()).performClick();
    }

    /**
     * Stored for onCreate, and applied at once when the title view already exists; the title is
     * forced onto one line.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        if(titleView != null) {
            titleView.setEllipsize(ellipsize);
            titleView.setSingleLine();
        }
    }

    /**
     * Read only in onCreate, so a listener set after the first show is never attached.
     */
    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setButtonListeners(View.OnClickListener ok, View.OnClickListener cancel) {
        cancelListener = cancel;
        okListener = ok;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    public void setCancelText(String text) {
        cancelText = text;
        if(cancelView != null) cancelView.setText(text);
    }

    /**
     * Enables or disables the container that holds the OK listener.
     */
    public void setOkEnabled(boolean enabled) {
        ((View) okView.getParent()).setEnabled(enabled);
    }

    public String getCancelText() { return cancelText; }

    public void setOkText(String text) {
        okText = text;
        if(okView != null) okView.setText(text);
    }

    public CheckBox getPerformCheck() { return performCheck; }

    /**
     * Looks up its views through the inflated layout, so it must follow onCreate; it then makes
     * the hidden perform row visible.
     */
    public void setPerformText(String text) {
        final TextView performText = findViewById(R.id.performText);
        performText.setText(text);
        performCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCheck.setChecked(performCheck.isChecked() ? true : false);
            }
        });

        performText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the label forwards to the checkbox, as if the box itself was tapped.
                performCheck.performClick();
            }
        });

        LinearLayout ll = findViewById(R.id.perform);
        ll.setVisibility(View.VISIBLE);
    }

    public String getOkText() { return okText; }

    /**
     * The title row is made visible only in onCreate, so a title set later changes the text of a
     * row that may still be hidden.
     */
    public void setTitle(String text) {
        titleText = text;
        if(titleView != null) titleView.setText(text);
    }

    public TextView getTitleView() { return titleView; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform refuses window features once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);

        titleView = (TextView)findViewById(R.id.dialog_title);
        messageView = (TextView)findViewById(R.id.dialog_text);
        okView = (TextView)findViewById(R.id.dialog_ok);
        cancelView = (TextView)findViewById(R.id.dialog_cancel);
        customContainer = (LinearLayout)findViewById(R.id.dialog_addView);
        performCheck = (CheckBox) findViewById(R.id.performCheck);
        messageView.setText(message);

        if(titleText != null) {
            titleView.setText(titleText);
            ((View) titleView.getParent()).setVisibility(View.VISIBLE);
        }

        if(ellipsize != null) {
            titleView.setEllipsize(ellipsize);
            titleView.setSingleLine();
        }
        if(okText != null) okView.setText(okText);
        if(cancelText != null) cancelView.setText(cancelText);
        if(customView != null) {
            // With an empty message, the container's layout children are cleared so only the
            // custom view shows. Otherwise the message's minimum height drops to zero so it
            // shrinks beside the custom view.
            if(messageView.getText().toString().isEmpty()) {
                customContainer.removeAllViews();
            } else {
                messageView.setMinHeight(0);
                messageView.setMinimumHeight(0);
            }
            customContainer.addView(customView);
        }

        // Only the listeners set before onCreate are attached. Neither set leaves both buttons
        // without listeners; a single listener, whichever setter gave it, makes a one-button dialog.
        if(cancelListener != null && okListener != null) {
            ((View)cancelView.getParent()).setOnClickListener(cancelListener);
            ((View)okView.getParent()).setOnClickListener(okListener);
        } else if(cancelListener != null || okListener != null) {
            // Single-button dialog: the cancel button becomes the OK button
            ((View)cancelView.getParent()).setOnClickListener(cancelListener != null ? cancelListener : okListener);
            ((View)okView.getParent()).setVisibility(View.GONE);
            // The lone button takes the OK background and the text that was set for it (cancel or
            // OK text), else the platform's OK label.
            cancelView.setBackgroundColor(MainActivity.settings.getThemeColor(R.attr.okBackground));
            if(cancelText != null) {
                cancelView.setText(cancelText);
            } else if(okText != null) {
                cancelView.setText(okText);
            } else {
                cancelView.setText(getContext().getString(android.R.string.ok));
            }

        }

    }

    @Override
    public void setCancelable(final boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Override
    public void setContentView(int res) {
        // The typeface is applied after the content is set, so the newly inflated views get it;
        // the decor view covers the whole window.
        super.setContentView(res);
        if(MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(this.getWindow().getDecorView(), MainActivity.customTypeface);
        }
    }
}

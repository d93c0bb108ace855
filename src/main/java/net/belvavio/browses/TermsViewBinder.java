/*
 * Sets up the first-run consent screen and its theme picker. The start button does nothing until
 * both the terms and privacy checkboxes are ticked; it then opens a dialog with a white/black
 * radio choice. When that dialog's cancel listener runs, it stores the "terms0" consent flag and
 * the chosen theme index, both in settings and in the static MainActivity.themeMode. It then has
 * the activity build its main view. Each consent label gets one underlined clickable span that
 * opens ViewerActivity on a page URL carrying the current language.
 */
package net.belvavio.browses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.MessageDialog;

class TermsViewBinder {
    private MainActivity activity;

    private BrowserUtils settings;

    TermsViewBinder(MainActivity activity, BrowserUtils settings) {
        this.activity = activity;
        this.settings = settings;
    }

    /**
     * Builds the radio group in code: a white button (checked by default), a 1dp divider and a
     * black button, shown as the dialog's custom view.
     */
    private void showThemeDialog(Context context) {
        RadioButton white, black;
        RadioGroup radioGroup = new RadioGroup(context);
        // The group has a fixed height of 150dp, and both buttons have weight 1, so they split the
        // space left after the divider.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, settings.dpToPx(150));
        radioGroup.setLayoutParams(layoutParams);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioParams.weight = 1.f;
        radioParams.leftMargin = settings.dpToPx(10);
        white = new RadioButton(context);
        white.setLayoutParams(radioParams);
        white.setPadding(settings.dpToPx(6), 0, 0, 0);
        // Generated ids let the change listener below match checkedId against each button.
        white.setId(View.generateViewId());
        white.setTextColor(Color.parseColor("#231815"));
        white.setText(context.getString(R.string.white));
        white.setChecked(true);
        radioGroup.addView(white);
        View div = new View(context);
        div.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, settings.dpToPx(1)));
        div.setBackgroundColor(Color.parseColor("#DCDDDD"));
        radioGroup.addView(div);
        // A new params object for the black button, so the two buttons do not share one
        // LayoutParams instance.
        radioParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioParams.weight = 1.f;
        radioParams.leftMargin = settings.dpToPx(10);
        black = new RadioButton(context);
        black.setLayoutParams(radioParams);
        black.setPadding(settings.dpToPx(6), 0, 0, 0);
        black.setId(View.generateViewId());
        black.setTextColor(Color.parseColor("#231815"));
        black.setText(context.getString(R.string.black));
        radioGroup.addView(black);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clears the other button when one becomes checked, so only one choice is read
                // when the dialog closes.
                if (white.getId() == checkedId)
                    black.setChecked(false);
                else if (black.getId() == checkedId)
                    white.setChecked(false);
            }
        });
        MessageDialog dialog = new MessageDialog(context, "");
        dialog.setCancelable(true);
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is recorded whichever theme is chosen.
                settings.putBoolean("terms0", true);
                if (white.isChecked()) {
                    // White is index 0 and leaves the window as it is.
                    MainActivity.themeMode = 0;
                    settings.putInt("theme", 0);
                } else if (black.isChecked()) {
                    MainActivity.themeMode = 1;
                    settings.putInt("theme", 1);
                    // For the dark theme, the status bar gets the dark colour and the
                    // light-status-bar flag is cleared so its icons draw light. The theme is
                    // switched before initializeMainView so the views it builds use AppTheme2.
                    activity.getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                    View decor = activity.getWindow().getDecorView();
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    activity.setTheme(R.style.AppTheme2);
                }
                activity.initializeMainView();
                dialog.dismiss();
            }
        });
        dialog.setCustomView(radioGroup);
        dialog.setTitle(context.getString(R.string.theme));
        dialog.show();
    }

    /**
     * Wires the consent screen inside the given view; its ids must include terms, privacy, start,
     * terms_text and privacy_text.
     */
    public void bindTermsView(View view) {
        boolean pageUpdate = settings.getBoolean("pageUpdate0", false);
        CheckBox terms = view.findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terms.setChecked(terms.isChecked());
            }
        });
        CheckBox privacy = view.findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacy.setChecked(privacy.isChecked());
            }
        });
        // A stored "pageUpdate0" flag pre-ticks only the terms box; privacy must still be ticked
        // by hand.
        if(pageUpdate){
            terms.setChecked(true);
        }
        TextView start = view.findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terms.isChecked() && privacy.isChecked()) {
                    showThemeDialog(v.getContext());
                }
            }
        });
        TextView termsText = view.findViewById(R.id.terms_text);
        TextView privacyText = view.findViewById(R.id.privacy_text);
        // LinkMovementMethod is what delivers taps to the ClickableSpan set below.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable spans = Spannable.Factory.getInstance().newSpannable(termsText.getText());
        int start_t = spans.toString().indexOf(activity.getString(R.string.terms));
        int end_t = start_t + activity.getString(R.string.terms).length();

        spans.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), ViewerActivity.class);
                // The locale's language code is sent as the lng query parameter.
                i.putExtra("url", "http://www.app-site.example/terms.html?lng=" + BrowserViewUtils.locale.getLanguage());
                activity.startActivity(i);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        }, start_t, end_t, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        termsText.setText(spans);
        // The same steps mark the R.string.privacy text in the second label.
        spans = Spannable.Factory.getInstance().newSpannable(privacyText.getText());
        start_t = spans.toString().indexOf(activity.getString(R.string.privacy));
        end_t = start_t + activity.getString(R.string.privacy).length();

        spans.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), ViewerActivity.class);
                // Besides the language, the privacy URL carries a ver parameter.
                i.putExtra("url", "http://www.app-site.example/privacy.html?lng=" + BrowserViewUtils.locale.getLanguage() + "&ver=3");
                activity.startActivity(i);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        }, start_t, end_t, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        privacyText.setText(spans);
    }
}

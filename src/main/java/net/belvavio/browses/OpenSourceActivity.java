/*
 * Builds a licence screen from a fixed table of libraries, joining each row's name and project
 * page with a licence text chosen by its third column, and shows the result in one text view.
 * Theme, locale and typeface come from static state on MainActivity, so they must be set before
 * this page opens.
 */
package net.belvavio.browses;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.belvavio.browses.utils.BrowserViewUtils;

/**
 * Shows the open-source licences of the libraries the app uses. Opened from the About page of the
 * settings.
 */
public class OpenSourceActivity extends Activity {
    // Library name, its project page and its licence, one row per library the app uses.
    private static final String[][] LIBRARIES = {
            {"AndroidX (core, appcompat, fragment, recyclerview, viewpager, swiperefreshlayout, coordinatorlayout)", "https://developer.android.com/jetpack/androidx", "apache"},
            {"Material Components for Android", "https://github.com/material-components/material-components-android", "apache"},
            {"Glide", "https://github.com/bumptech/glide", "bsd"},
            {"OkHttp", "https://github.com/square/okhttp", "apache"},
            {"Gson", "https://github.com/google/gson", "apache"},
            {"ZXing", "https://github.com/zxing/zxing", "apache"},
            {"ZXing Android Embedded", "https://github.com/journeyapps/zxing-android-embedded", "apache"},
            {"Subsampling Scale Image View", "https://github.com/davemorrissey/subsampling-scale-image-view", "apache"},
            {"PhotoView", "https://github.com/Baseflow/PhotoView", "apache"},
            {"PatternLockView", "https://github.com/aritraroy/PatternLockView", "apache"},
    };

    /**
     * Runs before onCreate, so whatever it sets up is already in place when the strings are read.
     */
    public OpenSourceActivity() {
        BrowserViewUtils.applyLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same theme choice as the settings screen that opens this page.
        setTheme(MainActivity.themeMode == 0 && !MainActivity.contrastMode ? R.style.AppThemeWhite : R.style.AppTheme2);
        // The theme has to be chosen before any view is inflated, hence setTheme ahead of
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_source);
        // Applied after setContentView, so the decor view already holds the inflated layout.
        if (MainActivity.customTypeface != null) {
            BrowserViewUtils.applyTypeface(getWindow().getDecorView(), MainActivity.customTypeface);
        }
        findViewById(R.id.backBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        StringBuilder text = new StringBuilder(getString(R.string.open_source_libraries));
        for (String[] library : LIBRARIES) {
            // Two newlines put a blank line between entries. The "Glide" row, marked "bsd", gets
            // the license_bsd_apache text; any other marker gets license_apache.
            text.append("\n\n").append(library[0]).append('\n').append(library[1]).append('\n')
                    .append(getString(library[2].equals("bsd") ? R.string.license_bsd_apache : R.string.license_apache));
        }
        ((TextView) findViewById(R.id.licenseText)).setText(text);
    }
}

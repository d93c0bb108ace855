/*
 * Shows one web page, given by the "url" extra, in a WebView whose page title fills the title
 * view. With the "inner" extra set, the app bar is removed and JavaScript, zoom and wide-viewport
 * layout are enabled. Back steps through the WebView's history before closing, and the WebView
 * follows the activity's pause, resume and destroy.
 */
package net.belvavio.browses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browses.utils.BrowserViewUtils;

public class ViewerActivity extends Activity {
    private WebView webView;
    private TextView titleView;
    private FrameLayout viewContainer;

    public ViewerActivity() {
        BrowserViewUtils.applyLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer);
        Intent i = getIntent();
        String url = i.getStringExtra("url");
        boolean inner = i.getBooleanExtra("inner", false);
        // A missing url becomes an empty string, so loadUrl still receives a non-null value.
        if (url == null) url = "";

        findViewById(R.id.backBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewContainer = findViewById(R.id.view);
        titleView = findViewById(R.id.title);
        // Created in code with the application context rather than inflated; onDestroy detaches it
        // from viewContainer before destroying it.
        webView = new WebView(getApplicationContext());
        viewContainer.addView(webView);
        WebSettings websetting = webView.getSettings();
        websetting.setSupportMultipleWindows(false);
        if(inner) {
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            // The app bar is detached from its CoordinatorLayout parent rather than hidden.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) appBarLayout.getParent();
            coordinatorLayout.removeView(appBarLayout);
            websetting.setJavaScriptEnabled(true);
            websetting.setBuiltInZoomControls(true);
            websetting.setSupportZoom(true);
            websetting.setUseWideViewPort(true);
            websetting.setLoadWithOverviewMode(true);
        } else {
            // Pages always come from the network.
            websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new TitleChromeClient());
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the page history has no earlier entry.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewContainer.removeView(webView);
        webView.destroy();
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers acts for all WebViews in the process; resumeTimers in onResume undoes it.
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    /**
     * Copies each received page title into titleView.
     */
    public class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            titleView.setText(title);
        }
    }
}

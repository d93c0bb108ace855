/*
 * Handles the second capture option the same way as the first: it shows a loading dialog on the
 * fragment, posts a CaptureScrollTask to the web view with a 100 ms delay, and dismisses the
 * chooser.
 */
package net.belvavio.browses;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import net.belvavio.browses.web.AppState;
import net.belvavio.browses.widget.LoadingDialog;

import static net.belvavio.browses.MainActivity.activeInstance;

class CaptureScrollListener implements View.OnClickListener {
final BrowserMenuFragment outer;
final AppState webView;
final Intent intent;
final Dialog dialog;

        CaptureScrollListener(final BrowserMenuFragment outer, final AppState webView, final Intent intent, final Dialog dialog) {
        this.outer = outer;
        this.webView = webView;
        this.intent = intent;
        this.dialog = dialog;
        }

@Override
public void onClick(final View view) {
        // Stored on the fragment so the task can dismiss it and clear it.
        outer.loadingDialog = new LoadingDialog(activeInstance);
        outer.loadingDialog.show();
        webView.postDelayed(new CaptureScrollTask(this), 100);
        dialog.dismiss();
        }
        }

/*
 * Handles the first capture option. It shows a loading dialog on the fragment, posts a
 * CaptureNormalTask to the web view with a 100 ms delay, and dismisses the chooser. The task reads
 * all four fields through this listener.
 */
package net.belvavio.browses;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import net.belvavio.browses.web.AppState;
import net.belvavio.browses.widget.LoadingDialog;

import static net.belvavio.browses.MainActivity.activeInstance;

class CaptureNormalListener implements View.OnClickListener{
final BrowserMenuFragment outer;
final AppState webView;
final Intent intent;
final Dialog dialog;

        CaptureNormalListener(final BrowserMenuFragment outer, final AppState webView, final Intent intent, final Dialog dialog) {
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
        webView.postDelayed(new CaptureNormalTask(this), 100);
        dialog.dismiss();
        }
        }

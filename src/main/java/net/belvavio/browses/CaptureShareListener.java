/*
 * Handles the share option: it posts a CaptureShareTask to the web view at once, with no loading
 * dialog or delay, and dismisses the chooser.
 */
package net.belvavio.browses;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import net.belvavio.browses.web.AppState;

class CaptureShareListener implements View.OnClickListener{
final BrowserMenuFragment outer;
final AppState webView;
final Intent intent;
final Dialog dialog;

        CaptureShareListener(final BrowserMenuFragment outer, final AppState webView, final Intent intent, final Dialog dialog) {
        this.outer = outer;
        this.webView = webView;
        this.intent = intent;
        this.dialog = dialog;
        }

@Override
public void onClick(final View view) {
        // Runs on the web view's next turn of its message queue.
        webView.post(new CaptureShareTask(this));
        dialog.dismiss();
        }
        }

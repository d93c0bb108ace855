/*
 * Wraps a progress spinner in a non-cancelable dialog built lazily on show(). dismiss() drops that
 * dialog, so the next show() builds a fresh one.
 */
package net.belvavio.browses.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.belvavio.browses.R;

public class LoadingDialog {
	private Dialog dialog = null;
	private Context c;
	public LoadingDialog(Context context) {
		c = context;
	}
	public void dismiss() {
		if(dialog != null) {
			dialog.dismiss();
			// Clearing the reference is what makes the next show() create a new dialog.
			dialog = null;
		}
	}

	public void show() {
		if(dialog == null) {
			dialog = new Dialog(c, R.style.TransDialog);
			ProgressBar progress = new ProgressBar(c);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialog.addContentView(progress, params);
			dialog.setCancelable(false);
		}
        dialog.show();
	}
}

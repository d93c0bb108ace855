/*
 * Handles download broadcasts in two ways, chosen by the boolean "download" extra. When it is
 * false, the cancel, stop and Continue values are forwarded to DownloadService. A non-zero
 * Continue is refused with a toast if the Wi-Fi-only setting is on and no network is reported.
 * When it is true, LockerActivity is opened with the given mimeType.
 */
package net.belvavio.browses.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.belvavio.browses.DownloadService;
import net.belvavio.browses.LockerActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BrowserUtils;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras default to 0 and false, so a bare broadcast forwards zeros to the
		// service.
		int cancel = intent.getIntExtra("cancel", 0);
		int stop = intent.getIntExtra("stop", 0);
		int Continue = intent.getIntExtra("Continue", 0);
		boolean download = intent.getBooleanExtra("download", false);
		if(!download) {
			if(Continue != 0) {
				BrowserUtils settings = new BrowserUtils(context);
				if (settings.getBoolean("wifeSwitch", false)) {
					Boolean on = settings.isNetworkAvailable();
					if (on == null || !on) {
						Toast.makeText(context, context.getString(R.string.WiFi_block_notice), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			Intent i = new Intent(context, DownloadService.class);
			i.putExtra("cancel", cancel);
			i.putExtra("stop", stop);
			i.putExtra("Continue", Continue);
			context.startService(i);
		}
		else {
			String mimeType = intent.getStringExtra("mimeType");

			Intent i = new Intent();
			i.setClassName(context.getPackageName(), LockerActivity.class.getName());
			// A receiver's context is not an activity, so starting one from here needs
			// FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("download", true);
			i.putExtra("mimeType", mimeType);
			context.startActivity(i);
		}
	}
}

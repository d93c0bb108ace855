package net.belvavio.browses;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.BrowserViewUtils;

/**
 * Shows a page capture made from the browser menu. The extra "capture" is the JPEG path and "way"
 * the kind of capture: 1 the whole page, 2 the whole page opened at the page's scroll offset
 * ("scroll"), 3 the visible part only. The capture can be saved to the download folder or shared;
 * for way 3 it can also be handed back as a data URL in the result extra "html", which the browser
 * loads in the current tab.
 */
public class CaptureActivity extends Activity implements View.OnClickListener {
    private File captureFile;
    private SubsamplingScaleImageView imageView;

    public CaptureActivity() {
        // Called from the constructor so the locale is in place before onCreate reads any string
        // or layout.
        BrowserViewUtils.applyLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the window and the layout inflated below use this theme.
        setTheme(MainActivity.themeMode == 0 && !MainActivity.contrastMode ? R.style.AppThemeWhite : R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        if (MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(getWindow().getDecorView(), MainActivity.customTypeface);
        Intent intent = getIntent();
        String path = intent.getStringExtra("capture");
        // A missing extra or a file that no longer exists ends the page with a message instead of
        // showing an empty viewer.
        if (path == null || !new File(path).isFile()) {
            Toast.makeText(this, getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        captureFile = new File(path);
        final int way = intent.getIntExtra("way", 1);
        final int scroll = intent.getIntExtra("scroll", 0);
        imageView = findViewById(R.id.captureImage);
        // Page captures are tall, so they fill the width and start at the top.
        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
        if (way == 2) {
            // Registered before setImage, so the listener is in place by the time the image is
            // ready.
            imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                @Override
                public void onReady() {
                    // The page was captured at the width of the screen, so the scroll offset is
                    // scaled by the same factor as the page was.
                    float factor = imageView.getSWidth() / (float) getResources().getDisplayMetrics().widthPixels;
                    float scale = imageView.getScale();
                    // Half the view height in capture pixels. Example: a 1600 px view at scale 0.5
                    // is 1600 capture rows, so halfView is 1600.
                    float halfView = imageView.getHeight() / 2f / scale;
                    // Puts the scrolled row at the top of the view, but keeps the centre far
                    // enough up that the view never runs past the bottom of the capture.
                    float y = Math.min(scroll * factor + halfView, imageView.getSHeight() - halfView);
                    // Math.max keeps the view from starting above the top when the capture is
                    // shorter than the scroll asks for.
                    imageView.setScaleAndCenter(scale, new PointF(imageView.getSWidth() / 2f, Math.max(y, halfView)));
                }
            });
        }
        imageView.setImage(ImageSource.uri(Uri.fromFile(captureFile)));
        findViewById(R.id.captureSave).setOnClickListener(this);
        findViewById(R.id.captureShare).setOnClickListener(this);
        View open = findViewById(R.id.captureOpen);
        if (way == 3) {
            open.setVisibility(View.VISIBLE);
            open.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.captureSave) {
            saveCapture();
        } else if (id == R.id.captureShare) {
            // The authority must match the provider declared as the package name plus ".provider".
            // The read grant lets the receiving app open the file without storage permission.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", captureFile);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.share)));
        } else if (id == R.id.captureOpen) {
            byte[] data = readCapture();
            if (data == null) {
                Toast.makeText(this, getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
                return;
            }
            Intent result = new Intent();
            // The whole file is read into memory and grows by a third as base64; 300 KB becomes
            // 400 KB. NO_WRAP keeps line breaks out of the URL.
            result.putExtra("html", "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /** Copies the capture into the download folder under a free name and has the media scanner add it. */
    private void saveCapture() {
        BrowserUtils settings = new BrowserUtils(this);
        String folder = settings.getDownloadPath();
        // The name comes from uniqueFileName, so an earlier capture in the folder is not
        // overwritten.
        File target = new File(folder, settings.uniqueFileName(folder, "capture_" + settings.timestampName() + ".jpg"));
        try (InputStream in = new FileInputStream(captureFile); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
            return;
        }
        // Runs only after a complete copy, so that galleries list the new file.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
        Toast.makeText(this, getString(R.string.capture_saved, target.getAbsolutePath()), Toast.LENGTH_LONG).show();
    }

    private byte[] readCapture() {
        try {
            // Returns null on a read failure; the caller shows the failure message.
            return BrowserUtils.readStreamBytes(new FileInputStream(captureFile));
        } catch (IOException e) {
            return null;
        }
    }
}

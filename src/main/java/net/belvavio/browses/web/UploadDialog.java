/*
 * Shows a dialog for choosing files for a web page's file chooser, with buttons for an app picker,
 * camera photo, camera video, a document picker, the media gallery, a locker and a confirm button
 * for files already prepared. The requested types hide the buttons that cannot match. Each picker
 * is launched with startActivityForResult under the caller's request code. The confirm button and
 * the cancel listener answer the stored callback directly. Callbacks and pending files live in
 * static fields, so they outlive this object and are shared by every instance.
 */
package net.belvavio.browses.web;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.belvavio.browses.LockerActivity;
import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.UploadActivity;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.MessageDialog;

public class UploadDialog {

    private MainActivity activity;
    /**
     * Pending file chooser callback taking an array; it is set to null after each answer so that
     * it is answered once.
     */
    public static ValueCallback<Uri[]> multiUriCallback;
    /**
     * Single-Uri form, answered only by deliverResult for code 100; nothing in this class sets it.
     */
    public static ValueCallback<Uri> singleUriCallback;
    /**
     * Files prepared before the dialog opens; when present the confirm button appears and
     * deliverResult sends them.
     */
    public static File[] pendingFiles;

    /**
     * A callback still waiting from an earlier request is answered with null before being
     * replaced, since a WebView file chooser expects each callback to receive a value, null
     * meaning cancelled.
     */
    public UploadDialog(MainActivity act, ValueCallback<Uri[]> c) {
        activity = act;
        if(multiUriCallback != null) {
            multiUriCallback.onReceiveValue(null);
            multiUriCallback = null;
        }
        multiUriCallback = c;
    }
    /**
     * Runtime permissions exist from API 23, so older versions return at once. When a rationale is
     * due for both permissions, a message dialog explains first, and the request, code 0, is sent
     * from the listener given to setCancelListener before that dialog is dismissed.
     */
    private void requestCameraPermission() {
        if(Build.VERSION.SDK_INT < 23)
            return;
        boolean pe = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(pe) {
            final MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.upload_camera_permssion));
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    dialog.dismiss();
                }
            });
            dialog.setTitle(activity.getString(R.string.upload_camera_title));
            dialog.setOkText(activity.getString(R.string.permit));
            dialog.show();
        }
        else
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }
    /**
     * Does nothing without pending files. Code 102 fills an array sized to all files when multiple
     * is allowed, else to 1, e.g. 3 files with multiple false send only the first; entries that
     * are not regular files stay null. Code 100 sends the first file's Uri if it is a file, and
     * clears the callback either way. Any other code leaves both callbacks waiting.
     */
    private void deliverResult(boolean multiple, int code) {
        if(pendingFiles != null && pendingFiles.length > 0) {
            if (code == 102 && multiUriCallback != null) {
                Uri[] results = new Uri[multiple ? pendingFiles.length : 1];
                for (int i = 0; i < pendingFiles.length && i < results.length; i++) {
                    if (pendingFiles[i].isFile())
                        results[i] = UploadActivity.getImageUri(activity, pendingFiles[i]);
                }
                multiUriCallback.onReceiveValue(results);
                multiUriCallback = null;
            } else if (code == 100 && singleUriCallback != null) {
                if (pendingFiles[0].isFile())
                    singleUriCallback.onReceiveValue(Uri.fromFile(pendingFiles[0]));
                singleUriCallback = null;
            }
        }
    }
    /**
     * The types array is modified in place when extensions are mapped to mime types; a null array
     * leaves every button as laid out.
     */
    public void showUploadDialog(String[] types, boolean allow, int code) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.internet_upload_dialog);
        dialog.setCancelable(true);

        if(MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(dialog.getWindow().getDecorView(), MainActivity.customTypeface);

        final View appPickerButton = dialog.findViewById(R.id.content1);
        final View cameraPhotoButton = dialog.findViewById(R.id.content2);
        final View cameraVideoButton = dialog.findViewById(R.id.content3);
        final View documentButton = dialog.findViewById(R.id.content4);
        final View mediaPickerButton = dialog.findViewById(R.id.content5);
        final View lockerButton = dialog.findViewById(R.id.content7);
        final View confirmButton = dialog.findViewById(R.id.content6);

        // The confirm button is made visible only when there are files to send.
        if(pendingFiles != null && pendingFiles.length > 0)
            confirmButton.setVisibility(View.VISIBLE);

        boolean isImage = false;
        boolean isVideo = false;
        if(types != null) {
            for (int i = 0; i < types.length; i++) {
                // bare extensions are turned into mime types where known
                if(!types[i].contains("/")) {
                    try {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(types[i].replace(".", ""));
                        if(mimeType != null)
                            types[i] = mimeType;
                    } catch (Exception ignored) {}
                }
                if (types[i].equals("") || types[i].equals("*/*")) {
                    isImage = true;
                    isVideo = true;
                    break;
                }
                if(types[i].startsWith("image/"))
                    isImage = true;
                else if(types[i].startsWith("video/"))
                    isVideo = true;
            }
            // Example: {".png"} maps to image/png, so only the video capture button is hidden.
            if(!isImage) {
                appPickerButton.setVisibility(View.GONE);
                cameraPhotoButton.setVisibility(View.GONE);
            }
            if(!isVideo)
                cameraVideoButton.setVisibility(View.GONE);
            if(!isImage && !isVideo)
                mediaPickerButton.setVisibility(View.GONE);
        }

        // Final copies let the anonymous listeners below capture these values.
        final boolean allowMultiple = allow;
        final String[] mimeTypes = types;
        final int requestCode = code;
        appPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission the request is made and the dialog stays open for
                // another tap.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestStoragePermission(
                            activity.getString(R.string.external_permission), 0);
                    return;
                }
                Intent intent = new Intent(activity, UploadActivity.class);
                intent.putExtra("multiple", allowMultiple);
                activity.startActivityForResult(intent, requestCode);
                dialog.dismiss();
            }
        });

        cameraPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Missing permission leads to a request and then cancel(), which runs the cancel
                // listener, so the page's chooser request ends with no files.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    dialog.cancel();

                } else {
                    // The DCIM/Camera directory is created if needed, then the field is replaced
                    // by a file in it named yyyyMMdd_HHmmss.jpg from the current time; it is kept
                    // in the static MainActivity.captureFile, outside this dialog.
                    MainActivity.captureFile = new File(Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera");
                    if (!MainActivity.captureFile.exists())
                        MainActivity.captureFile.mkdirs();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date date = new Date();
                    MainActivity.captureFile = new File(MainActivity.captureFile, sdf.format(date)+".jpg");
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri photoURI;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", MainActivity.captureFile);
                        List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                            String packageName = resolvedIntentInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    else {
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        photoURI = Uri.fromFile(MainActivity.captureFile);
                    }
                    // The camera app writes its result to this URI.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    activity.startActivityForResult(takePictureIntent, requestCode);
                    dialog.dismiss();
                }
            }
        });

        // Same flow as the photo button, but with video capture and an .mp4 name.
        cameraVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    dialog.cancel();

                } else {
                    MainActivity.captureFile = new File(Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera");
                    if (!MainActivity.captureFile.exists())
                        MainActivity.captureFile.mkdirs();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date date = new Date();
                    MainActivity.captureFile = new File(MainActivity.captureFile, sdf.format(date)+".mp4");
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    Uri photoURI;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", MainActivity.captureFile);
                        List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(takeVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                            String packageName = resolvedIntentInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    else {
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        photoURI = Uri.fromFile(MainActivity.captureFile);
                    }
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    activity.startActivityForResult(takeVideoIntent, requestCode);
                    dialog.dismiss();
                }
            }
        });

        documentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                if(mimeTypes != null) {
                    if(mimeTypes.length <= 0 || !mimeTypes[0].equals(""))
                        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    else
                        i.putExtra(Intent.EXTRA_MIME_TYPES, "*/*");
                }
                activity.startActivityForResult(i, requestCode);
                dialog.dismiss();
            }
        });

        // Also requires storage permission, then hands the upload flag, the multiple flag and the
        // types to LockerActivity.
        lockerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestStoragePermission(
                            activity.getString(R.string.external_permission), 0);
                    return;
                }
                Intent intent = new Intent(activity, LockerActivity.class);
                intent.putExtra("upload", true);
                intent.putExtra("multiple", allowMultiple);
                // Non-empty types are sent as an array; otherwise the single string shown is sent.
                if(mimeTypes != null && (mimeTypes.length <= 0 || !mimeTypes[0].equals("")))
                    intent.putExtra("mimeType", mimeTypes);
                else
                    intent.putExtra("mimeType", "/*");
                activity.startActivityForResult(intent, requestCode);
                dialog.dismiss();
            }
        });

        mediaPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery pick targets the external images collection, with the same type
                // narrowing as the document picker.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                if(mimeTypes != null) {
                    if(mimeTypes.length <= 0 || !mimeTypes[0].equals(""))
                        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    else
                        i.putExtra(Intent.EXTRA_MIME_TYPES, "*/*");
                }
                activity.startActivityForResult(i, requestCode);
                dialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the pending files straight to the waiting callback without launching any
                // activity.
                deliverResult(allowMultiple, requestCode);
                dialog.dismiss();
            }
        });

        // Runs on back press or an outside tap, since the dialog is cancelable, and on the
        // cancel() calls above. The dismiss() calls after a launch do not trigger it, so the
        // callback stays for the launched activity's result.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                multiUriCallback.onReceiveValue(null);
                multiUriCallback = null;
            }
        });
        dialog.show();
    }
}

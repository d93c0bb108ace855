/*
 * Lets the user pick images from the device's MediaStore and then hand them back to the caller,
 * share them, edit them, or open them in a text editor. It first lists image folders (buckets) in
 * two columns. Tapping a folder swaps the grid to that folder's images in three columns, which a
 * worker thread loads. The `mode` field records which of these two views is showing, and back
 * presses use it. Picks are kept in the adapter's selection order and matched by folder path plus
 * position. `loadThread` acts as a token: after `clearSelection` nulls it, grid updates posted by
 * an older worker are dropped.
 */
package net.belvavio.browses;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.belvavio.browses.adapter.FullscreenPagerAdapter;
import net.belvavio.browses.adapter.ImageGridAdapter;
import net.belvavio.browses.adapter.ShareListAdapter;
import net.belvavio.browses.edit.EditFragment;
import net.belvavio.browses.edit.TextEditorActivity;
import net.belvavio.browses.model.ImageLoader;
import net.belvavio.browses.model.TabData;
import net.belvavio.browses.utils.BrowserViewUtils;
import net.belvavio.browses.widget.MessageDialog;
import net.belvavio.browses.widget.NestedGridView;
import net.belvavio.browses.widget.ViewPagerFixed;

public class UploadActivity extends FragmentActivity {
    /**
     * The locale is applied as soon as the object is built, before any lifecycle callback runs.
     */
    public UploadActivity(){BrowserViewUtils.applyLocale(this);}
    private ImageGridAdapter adapter;
    private NestedGridView gridView;
    private LinearLayout cameraButton;
    private LinearLayout editButton;
    private LinearLayout textButton;
    /**
     * Read from the "multiple" intent extra; when false, `toggleSelection` allows only one
     * selected image at a time.
     */
    private boolean multiple;
    /**
     * The single item picked in one-at-a-time mode; later taps are compared with it by folder url
     * and `errorResId`.
     */
    private ImageLoader lastSelected;
    /**
     * Read from the "gallery" intent extra; when true, the upload button is replaced by a share
     * button.
     */
    private boolean gallery;
    /**
     * 0 until the first listing, 1 while folders are shown, 2 while one folder's images are shown.
     */
    private int mode = 0;
    private RequestManager imageLoader;
    private File cameraFile;
    // The worker whose album the grid shows; read and written on the UI thread only
    private Thread loadThread;
    private ViewPagerFixed viewPager;
    private boolean pendingEdit = false;
    /**
     * Projection holding only the file path column, shared by the folder and image queries.
     */
    private String[] dataColumns = new String[]{MediaStore.Images.Media.DATA};
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread, so the share worker passes its intent here to be started on that thread.
     */
    private Handler intentHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final Intent intent = (Intent) msg.obj;
            startActivity(intent);
        }
    };
    public static Uri getImageUri(Context inContext, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        String[] projection = {MediaStore.Images.Media._ID};
        final ContentResolver resolver = inContext.getContentResolver();
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selectionArgs = {filePath};

        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            int rowId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + rowId);
        } else {
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Puts the fragment into editView under the tag "u:10" and adds it to the back stack, so back
     * pops it. The upload, share and edit buttons look for that same tag to tell whether editing
     * is open.
     */
    private void showEditFragment(int fragmentIndex, String data) {
        Fragment frag = createEditFragment(fragmentIndex, data);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        tx.replace(R.id.editView, frag, "u:10");
        tx.addToBackStack((String) null);
        tx.commit();
    }

    /**
     * Needs a non-empty selection, otherwise it shows a toast and returns. The dialog lists every
     * activity that accepts an image send, with the package name stored as the row's subtitle. A
     * tap targets that package and converts the selected paths to FileProvider URIs on a worker
     * thread.
     */
    private void showShareDialog(final Context context){
        final ArrayList<ImageLoader> selected = adapter.getOrderedSelection();
        if(selected.size() == 0){
            Toast.makeText(context,getString(R.string.share_image_text),Toast.LENGTH_LONG).show();
            return;
        }
        final Dialog shareDialog = new Dialog(context);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.share_dialog);
        if(MainActivity.customTypeface != null)
            ((TextView) shareDialog.findViewById(R.id.title)).setTypeface(MainActivity.customTypeface);
        shareDialog.setCancelable(true);
        ListView listView = (ListView) shareDialog.findViewById(R.id.shareList);
        final ShareListAdapter shareAdapter = new ShareListAdapter(context);
        listView.setAdapter(shareAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                final Intent share = new Intent();
                // One selected image uses ACTION_SEND and two or more use ACTION_SEND_MULTIPLE,
                // matching the intent used below to build the list.
                share.setAction(selected.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                share.setType("image/*");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Limits the intent to the package of the tapped row, so no chooser appears.
                share.setPackage(shareAdapter.getItem(index).getSubtitle());
                new Thread(){
                    @Override
                    public void run() {
                        ArrayList<Uri> imageUris = new ArrayList<>();
                        for (int i = 0; i < selected.size(); i++) {
                            File image = new File(selected.get(i).getCacheKey());
                            // Paths that are not plain files are skipped, so imageUris can be
                            // shorter than selected.
                            if (image.isFile())
                                imageUris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", image));
                        }
                        // Follows the action chosen from selected, but only when its one file
                        // exists, since missing files were left out of imageUris.
                        if (selected.size() == 1 && imageUris.size() == 1)
                            share.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                        else
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        // The intent goes to intentHandler, which calls startActivity from the
                        // main thread.
                        intentHandler.obtainMessage(0, share).sendToTarget();
                        shareDialog.dismiss();
                    }
                }.start();
            }
        });
        // This intent only queries for activities. It has the same action and type as the one
        // built on a tap, so the listed apps are the ones able to receive it.
        final Intent share = new Intent();
        share.setAction(selected.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        share.setType("image/*");
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, 0);
        PackageManager packageManager = getPackageManager();
        for (ResolveInfo resolveInfo : resInfoList) {
            TabData data = new TabData();
            data.setTitle(resolveInfo.loadLabel(packageManager).toString());
            data.setIcon(resolveInfo.loadIcon(packageManager));
            data.setSubtitle(resolveInfo.activityInfo.packageName);
            shareAdapter.addItem(data);
        }
        shareAdapter.notifyDataSetChanged();
        shareDialog.show();
    }

    /**
     * Shows one cell per image folder. When removeLocker is true, the grid is coming back from a
     * folder's images, so the folder click listener is reinstalled and the long-press fullscreen
     * is removed. onCreate passes false because it installs the same listener itself.
     */
    private void loadBuckets(boolean removeLocker) {
        mode = 1;
        if(removeLocker){
            gridView.setNumColumns(2);
            gridView.setOnItemLongClickListener(null);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ImageLoader imageItem = adapter.getItem(i);
                    String url = imageItem.getUrl();
                    clearSelection();
                    gridView.setNumColumns(3);
                    loadBucketImages(url);
                }
            });
        }
        // The query returns one row per image, so bucket names repeat; the set makes each folder
        // appear once.
        Set<String> bucket = new HashSet<>();
        String[] bucketColumns = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucketColumns, null, null, bucketColumns[0] + " asc ");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final String bucketName = cursor.getString(cursor.getColumnIndex(bucketColumns[0]));
                if (!bucket.contains(bucketName)) {
                    // Quotes are doubled to stay inside the SQL literal, e.g. a folder named Bob's
                    // becomes 'Bob''s'.
                    String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "='" + bucketName.replace("'", "''") + "'";
                    // Sorted newest first, so the first row is the folder's cover image.
                    Cursor bucketCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dataColumns, selection, null, MediaStore.Images.Media.DATE_ADDED + " desc ");
                    if (bucketCursor != null) {
                        if (bucketCursor.moveToFirst()) {
                            String data = bucketCursor.getString(bucketCursor.getColumnIndex(dataColumns[0]));
                            ImageLoader imageItem = new ImageLoader();
                            // Drops the last slash and the name after it, e.g.
                            // /sdcard/DCIM/Camera/a.jpg gives folder /sdcard/DCIM/Camera, and the
                            // split below gives a.jpg.
                            String folder = data.replaceFirst("/.[^/]+$", "");
                            String fileName = data.split("(/)")[data.split("(/)").length - 1];
                            imageItem.setCacheKey(data);
                            imageItem.setName(fileName);
                            imageItem.setUrl(folder);
                            // For folder cells, width holds the number of images in the folder,
                            // not a pixel size.
                            imageItem.setWidth(bucketCursor.getCount());
                            imageItem.setSkipMemoryCache(Boolean.TRUE);
                            adapter.addItem(imageItem);
                            // Every caller of loadBuckets shown here runs on the main thread, so
                            // the adapter is changed directly.
                            adapter.notifyDataSetChanged();
                        }
                        bucketCursor.close();
                    }
                    bucket.add(bucketName);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Only index 100 is known and yields an EditFragment with the path under "file"; any other
     * index returns null.
     */
    private Fragment createEditFragment(int fragmentIndex, String data) {
        Bundle args = new Bundle();
        Fragment frag = null;
        switch (fragmentIndex) {
            case 100:
                frag = new EditFragment();
                args.putString("file", data);
                frag.setArguments(args);
                break;
        }
        return frag;
    }

    /**
     * Switches the grid to one folder: a tap toggles selection and a long press opens fullscreen.
     * The query runs on a new worker stored in loadThread. Every grid change goes through
     * runIfCurrent, so if the user leaves the folder first, the change is discarded.
     */
    private void loadBucketImages(final String bucketName) {
        mode = 2;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                toggleSelection(i);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                showFullscreen(i);
                return true;
            }
        });

        loadThread = new Thread(){
            @Override
            public void run() {
                // Only the last path segment is matched against the display name, e.g.
                // /sdcard/DCIM/Camera selects bucket Camera.
                String[] bucketName2 = bucketName.split("(/)");
                String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "='" + bucketName2[bucketName2.length - 1].replace("'", "''") + "'";
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dataColumns, selection, null, MediaStore.Images.Media.DATE_ADDED + " desc ");
                int i = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String data = cursor.getString(cursor.getColumnIndex(dataColumns[0]));
                            ImageLoader imageItem = new ImageLoader();
                            String folder = data.replaceFirst("/.[^/]+$", "");
                            String fileName = data.split("(/)")[data.split("(/)").length - 1];
                            File dataFile = new File(data);
                            imageItem.setCacheKey(data);
                            imageItem.setName(fileName);
                            imageItem.setContentType(LockerActivity.getMimeType(dataFile));
                            // Size and MIME type are read from the file on the worker thread,
                            // keeping disk access off the main thread.
                            imageItem.setSize(dataFile.length());
                            imageItem.setUrl(folder);
                            // `errorResId` stores the item's position in this listing (0, 1, 2 and
                            // so on). Together with url it identifies an image across reloads, and
                            // the restore step below uses it as an adapter index.
                            imageItem.setErrorResId(i++);
                            final ImageLoader added = imageItem;
                            // The adapter is filled on the main thread, where the grid reads it
                            runIfCurrent(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.addItem(added);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } while (cursor.moveToNext());
                        // Main-thread posts run in the order they were made, so this restore runs
                        // after every addItem posted by the same worker.
                        runIfCurrent(new Runnable() {
                            @Override
                            public void run() {
                                // restore the selection marks of items already selected in this folder
                                for (int i2 = 0; i2 < adapter.getSelectionOrder().size(); i2++) {
                                    if (adapter.getSelectionOrder().get(i2).getUrl().equals(bucketName)) {
                                        // Entries selected on an earlier visit to this folder have
                                        // url equal to the folder path. Their stored position
                                        // picks the freshly loaded item, which gets back the old
                                        // selection number. This relies on the folder's listing
                                        // order being unchanged since that visit.
                                        adapter.getItem(adapter.getSelectionOrder().get(i2).getErrorResId()).setIndex(adapter.getSelectionOrder().get(i2).getIndex());
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    cursor.close();
                }
            }
        };
        loadThread.start();
    }

    /**
     * Runs a grid change of the album worker on the main thread, unless the grid has been cleared
     * for another listing since that worker started.
     */
    private void runIfCurrent(final Runnable change) {
        // The worker is captured when the change is posted and compared when it runs.
        // clearSelection nulls loadThread and loadBucketImages replaces it, so changes from a
        // superseded worker never touch the grid. A call from the main thread never matches,
        // because loadThread only ever holds worker threads.
        final Thread loader = Thread.currentThread();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loader == loadThread)
                    change.run();
            }
        });
    }

    /**
     * The pager pages over the adapter's current item list and opens on the long-pressed position
     * without animation. Cancelling detaches the pager adapter before dismissing.
     */
    private void showFullscreen(int i) {
        Dialog dialog = new Dialog(this,android.R.style.Theme_Holo_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fullscreen_imageview);
        dialog.setCancelable(true);
        FullscreenPagerAdapter viewAdapter = new FullscreenPagerAdapter(dialog.getContext(), imageLoader, adapter.getItems());
        viewPager = (ViewPagerFixed) dialog.findViewById(R.id.silderBox);
        viewPager.setAdapter(viewAdapter);
        viewPager.setCurrentItem(i,false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                viewPager.setAdapter(null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * In single mode, the first tap selects an item and remembers it. After that, only a tap on
     * that same item (same url and position) deselects it and removes it from the order; taps on
     * other items do nothing. In multiple mode, adapter.toggleSelection returns true when the item
     * is now selected, which appends it; otherwise the first matching entry is removed. Matching
     * is by url and position because items are rebuilt on each folder load, so object identity
     * would miss entries from earlier visits.
     */
    private void toggleSelection(int position) {
        if (!multiple) {
            if (adapter.getSelectionOrder().size() == 0) {
                adapter.toggleSelection(position);
                adapter.getSelectionOrder().add(adapter.getItem(position));
                lastSelected = adapter.getItem(position);
            }else if (adapter.getItem(position).getUrl().equals(lastSelected.getUrl()) && adapter.getItem(position).getErrorResId() == lastSelected.getErrorResId()) {
                adapter.toggleSelection(position);
                for (int selected = 0; selected < adapter.getSelectionOrder().size(); selected++) {
                    if (adapter.getSelectionOrder().get(selected).getUrl().equals(adapter.getItem(position).getUrl()) && adapter.getSelectionOrder().get(selected).getErrorResId() == adapter.getItem(position).getErrorResId()){
                        adapter.getSelectionOrder().remove(selected);
                        break;
                    }
                }
                adapter.getSelectionOrder().trimToSize();
            }
        }else {
            if(adapter.toggleSelection(position)){
                adapter.getSelectionOrder().add(adapter.getItem(position));
            }else{
                for (int selected = 0; selected < adapter.getSelectionOrder().size(); selected++) {
                    if (adapter.getSelectionOrder().get(selected).getUrl().equals(adapter.getItem(position).getUrl()) && adapter.getSelectionOrder().get(selected).getErrorResId() == adapter.getItem(position).getErrorResId()){
                        adapter.getSelectionOrder().remove(selected);
                        break;
                    }
                }
                adapter.getSelectionOrder().trimToSize();
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Before Android M, nothing is asked. If no rationale is needed, permission is requested at
     * once. Otherwise a dialog explains the need and its permit button sends the request. Request
     * code 1 makes onRequestPermissionsResult retry the camera button.
     */
    private void requestCameraPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this , Manifest.permission.CAMERA)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},1);
                }
            }else{
                final MessageDialog messageDialog = new MessageDialog(this, getString(R.string.camera_permission));
                messageDialog.setButtonListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            UploadActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA},1);
                            messageDialog.dismiss();
                        }
                    }
                }, null);
                messageDialog.setTitle(getString(R.string.camera_permission_title));
                messageDialog.setOkText(getString(R.string.permit));
                messageDialog.show();
            }
        }
    }

    /**
     * Nulls loadThread before clearing items, so additions still queued by a running worker are
     * dropped instead of mixing into the next listing.
     */
    private void clearSelection(){
        loadThread = null;
        adapter.clearItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the folder that contains the given file path, using the same trailing-name strip as
     * the loaders.
     */
    public void openFolder(String newPath){
        clearSelection();
        String result = newPath.replaceFirst("/.[^/]+$", "");
        loadBucketImages(result);
    }

    public  void hideBottomBar(){
        ((ViewGroup) cameraButton.getParent()).setVisibility(View.GONE);
    }

    public void showBottomBar(){
        ((ViewGroup) cameraButton.getParent()).setVisibility(View.VISIBLE);
    }

    public void showGrid(){
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * Anything but RESULT_OK is ignored. Code 200 (camera) registers the captured file with the
     * gallery. Code 210 (text editor) continues only when the returned "result" extra is true.
     * Other codes return. The folder list is then rebuilt in two columns so new images appear.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != RESULT_OK) return;
        switch (requestCode){
            case 200:
                MainActivity.settings.addToGallery(this, cameraFile.getAbsolutePath());
                break;
            case 210:
                if(data == null || !data.getBooleanExtra("result", false)) return;
                break;
            default:
                return;
        }
        // Clears the grid and drops any running folder worker before the folder list is built.
        clearSelection();
        gridView.setNumColumns(2);
        loadBuckets(true);
    }

    /**
     * An open edit fragment is popped first. In the folder list, back leaves the activity. Inside
     * a folder, back returns to the folder list. Mode 0 does nothing.
     */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            tx.commit();
        }else if (mode == 1) {
            super.onBackPressed();
        } else if (mode == 2) {
            clearSelection();
            loadBuckets(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so it applies when the views are inflated.
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        // A capture that was under way when the activity was recreated returns to this file
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null)
            cameraFile = new File(savedInstanceState.getString("cameraFile"));

        imageLoader = Glide.with(this);
        Intent parentIntent = getIntent();
        multiple = parentIntent.getBooleanExtra("multiple", false);
        gallery = parentIntent.getBooleanExtra("gallery",false);

        adapter = new ImageGridAdapter(this);

        gridView = (NestedGridView) findViewById(R.id.gvImage);
        gridView.setAdapter(adapter);

        cameraButton = (LinearLayout) findViewById(R.id.upload_camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if(ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    return;
                }
                // Captures go into DCIM/Camera under the public storage directory, which is
                // created if missing, with a timestamp file name in the pattern
                // yyyyMMdd_HHmmss.jpg.
                cameraFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera");
                if (!cameraFile.exists()) {
                    cameraFile.mkdirs();
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date currentTime = new Date();
                cameraFile = new File(cameraFile, sdf.format(currentTime) + ".jpg");
                final Intent scan = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // From Android N, file URIs may not be passed to other apps. A FileProvider URI is
                // used instead, and read and write access is granted to every activity able to
                // handle the capture intent. Older versions pass a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoURI = FileProvider.getUriForFile(v.getContext(),
                            v.getContext().getPackageName() + ".provider", cameraFile);
                    List<ResolveInfo> resInfoList = v.getContext().getPackageManager().queryIntentActivities(scan, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        v.getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    scan.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    scan.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    scan.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    scan.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                }
                // Request code 200 is handled in onActivityResult. cameraFile is saved in
                // onSaveInstanceState so the path survives if the activity is recreated during
                // capture.
                startActivityForResult(scan, 200);
            }
        });
        textButton = (LinearLayout) findViewById(R.id.upload_text_button);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passes the paths of the ordered selection as the "imageUrl" array; the array is
                // empty when nothing is selected.
                final ArrayList<ImageLoader> selected = adapter.getOrderedSelection();
                String[] path = new String[selected.size()];
                for(int i = 0; i < selected.size(); i++){
                    path[i] = selected.get(i).getCacheKey();
                }
                Intent scanIntent = new Intent(v.getContext(), TextEditorActivity.class);
                scanIntent.putExtra("imageUrl",path);
                startActivityForResult(scanIntent,210);
            }
        });
        editButton = (LinearLayout) findViewById(R.id.upload_edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Acts as a toggle. If the edit fragment tagged "u:10" exists, every fragment is
                // removed and the whole back stack popped. Otherwise the last entry of the ordered
                // selection is opened for editing, the selection marks are cleared, and the grid
                // is hidden.
                final FragmentManager manager = getSupportFragmentManager();
                Fragment fr = manager.findFragmentByTag("u:" + 10);
                if (fr != null) {
                    FragmentTransaction tx = manager.beginTransaction();
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        tx.remove(fragment);
                    }
                    tx.commitAllowingStateLoss();
                    manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }else {
                    final ArrayList<ImageLoader> selected = adapter.getOrderedSelection();
                    if (selected.size() == 0) {
                        Toast.makeText(v.getContext(),getString(R.string.edit_image_text),Toast.LENGTH_LONG).show();
                        return;
                    }
                    showEditFragment(100, selected.get(selected.size() - 1).getCacheKey());
                    adapter.deselectAll();
                    adapter.notifyDataSetChanged();
                    gridView.setVisibility(View.GONE);
                }
            }
        });
        LinearLayout uploadButton = (LinearLayout) findViewById(R.id.upload_upload_button);
        // Outside gallery mode, the button returns the selection to the caller. In gallery mode it
        // is hidden and the share button is shown in its place.
        if(!gallery)
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final FragmentManager manager = getSupportFragmentManager();
                    Fragment fr = manager.findFragmentByTag("u:" + 10);
                    if (fr != null) {
                        Toast.makeText(v.getContext(), getString(R.string.edit_notUpload), Toast.LENGTH_LONG).show();
                        return;
                    }
                    final ArrayList<ImageLoader> selected = adapter.getOrderedSelection();
                    Intent mIntent = getIntent();
                    // With nothing selected, the activity finishes without setResult, so the
                    // caller receives the default RESULT_CANCELED.
                    if (selected.size() == 0) {
                        finish();
                        return;
                    }
                    // The first URI creates the ClipData with no label and each later one is
                    // appended, so the clip keeps the selection order.
                    ClipData clipData = null;
                    for (int i = 0; i < selected.size(); i++) {
                        File file = new File(selected.get(i).getCacheKey());

                        Uri uri = getImageUri(v.getContext(), file);
                        if (i == 0)
                            clipData = ClipData.newRawUri(null, uri);
                        else
                            clipData.addItem(new ClipData.Item(uri));
                    }
                    // The launching intent is returned with the clip attached, so the caller gets
                    // back its own extras as well.
                    mIntent.setClipData(clipData);
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            });
        else{
            LinearLayout shareButton = (LinearLayout) findViewById(R.id.upload_share_button);
            uploadButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final FragmentManager manager = getSupportFragmentManager();
                    Fragment fr = manager.findFragmentByTag("u:" + 10);
                    if (fr != null) {
                        Toast.makeText(v.getContext(), getString(R.string.edit_notShare), Toast.LENGTH_LONG).show();
                        return;
                    }
                    showShareDialog(v.getContext());
                }
            });
        }
        // The same folder click behavior that loadBuckets(true) reinstalls: clear the grid, switch
        // to three columns, and load the tapped folder.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ImageLoader imageItem = adapter.getItem(i);
                String url = imageItem.getUrl();
                clearSelection();
                gridView.setNumColumns(3);
                loadBucketImages(url);
            }
        });
        gridView.setOnScrollListener(scrollListener);
        // Passes false because the folder click listener was just installed above.
        loadBuckets(false);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null)
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,grantPermissions,grantResults);
        if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(UploadActivity.this, getString(R.string.permission_notice), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (requestCode) {
            case 1:
                cameraButton.performClick();
                break;
        }
    }
    /**
     * Loads images only for cells on screen. Each visible item not already loading starts a
     * background load from its path, with the adapter passed in so the load can refresh the grid.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
                if(!adapter.getItem(i).isLoading())
                    adapter.getItem(i).loadFileInBackground(imageLoader,new File(adapter.getItem(i).getCacheKey()),adapter);
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        if( pendingEdit ) {
            pendingEdit = false;
            editButton.performClick();
        }
    }

    /**
     * Every layout set on this activity gets the app's custom typeface when one is loaded.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if(MainActivity.customTypeface != null)
            BrowserViewUtils.applyTypeface(getWindow().getDecorView(),MainActivity.customTypeface);
    }
}

/*
 * Bundles the app's helper routines around one Context: it reads and writes settings in private
 * SharedPreferences files (mostly the one named value), converts units with the display metrics,
 * formats sizes, numbers and durations, and fetches text or favicons over HTTP with manual
 * redirect handling. History state lives in the app's webViewHistory directory as marshalled
 * Bundle files, Gson JSON record files and empty .pointer marker files whose names carry an index;
 * createPointer and readPointer pass that index through the file system. Lists such as
 * search-engine tabs and URL lists are stored as Gson JSON under the key data of a preference file
 * the caller names. Built-in defaults are used when nothing is stored.
 */
package net.belvavio.browses.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.belvavio.browses.R;
import net.belvavio.browses.model.BitmapDiskCache;
import net.belvavio.browses.model.FontSpec;
import net.belvavio.browses.model.ItemGroup;
import net.belvavio.browses.model.TabState;

public class BrowserUtils{
    final Context context;
    private final DisplayMetrics displayMetrics;
    private final SharedPreferences prefs;

    public BrowserUtils(Context context) {
        this.context = context;
        // General settings share this private preference file named value: the offer URL, home
        // URL, font style and the typed get/put helpers. The ad count and the lists use other
        // files.
        this.prefs = context.getSharedPreferences("value", Context.MODE_PRIVATE);
        // The dp, sp, pt and px conversions below all read this object.
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    public String getOfferUrl(){
        // The default is a search-query prefix, so callers can append the query text directly.
        return prefs.getString("Offer",   "https://www.google.com/search?q=");
    }
    public void setOfferUrl(String url){
        // A null URL is ignored, so the stored value is kept rather than cleared.
        if(url == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString("Offer", url);
            editor.apply();
        } catch (Exception ignore){}
    }
    /**
     * Builds the default tab list from the app-wide locale language, and every branch yields four
     * entries. Korean gets three portals plus a shopping link. Other languages get a search
     * engine, a regional engine only for Chinese or Russian, and a portal whose URL differs for
     * Japanese. A fallback engine is added only when no regional one was, and a games link comes
     * last.
     */
    private ArrayList<TabState> defaultSearchEngines(){
        ArrayList<TabState> tabStates = new ArrayList<>();
        TabState tab = new TabState(); // 기본 검색엔진
        String lang = BrowserViewUtils.locale.getLanguage();
        if(lang.equals("ko")) {
            tab.setTitle("구글");
            tab.setPageUrl("https://www.google.com/");
            tabStates.add(tab);
            tab = new TabState();
            tab.setTitle("다음");
            tab.setPageUrl("https://www.daum.net/");
            tabStates.add(tab);
            tab = new TabState();
            tab.setTitle("네이버");
            tab.setPageUrl("https://m.naver.com/");
            tabStates.add(tab);
            tab = new TabState();
            tab.setTitle("쿠팡");
            tab.setPageUrl("https://link.coupang.com/re/AFFHOME?lptag=YOUR_AFFILIATE_TAG&traceid=YOUR_TRACE_ID");
        } else {
            tab.setTitle("Google");
            tab.setPageUrl("https://www.google.com/");
            tabStates.add(tab);
            tab = new TabState();
            if (lang.equals("zh")) {
                tab.setTitle("百度一下");
                tab.setPageUrl("https://www.baidu.com/");
                tabStates.add(tab);
            } else if (lang.equals("ru")) {
                tab.setTitle("Яндекс");
                tab.setPageUrl("https://yandex.ru/");
                tabStates.add(tab);
            }
            tab = new TabState();
            tab.setTitle("Yahoo");
            if (lang.equals("ja")) tab.setPageUrl("https://m.yahoo.co.jp/");
            else tab.setPageUrl("https://www.yahoo.com/");
            tabStates.add(tab);
            // The size is 2 here only when no regional engine was added, so the fallback keeps the
            // non-Korean list at four entries.
            if (tabStates.size() < 3) {
                tab = new TabState();
                tab.setTitle("Bing");
                tab.setPageUrl("https://www.bing.com/");
                tabStates.add(tab);
            }
            tab = new TabState();
            tab.setTitle("Gamezop");
            tab.setPageUrl("https://www.gamezop.com/?id=YOUR_PARTNER_ID");
        }
        // Adds the last tab built in whichever branch ran; the Korean branch relies on this for
        // its fourth entry.
        tabStates.add(tab);
        return tabStates;
    }
    /**
     * Resolves one theme attribute to a color; -1 comes back when the theme gives the attribute no
     * value.
     */
    public static final int getThemeColor(Context context, int r){
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{r});
        return typedArray.getColor(0,-1);
    }
    /**
     * On a cache hit for hash it returns without any network access. Otherwise it downloads url
     * and decodes the response body as an image, so a URL that serves an HTML page yields null.
     * Only a non-null result is cached, and any exception, including a refused redirect, returns
     * null.
     */
    public static final Bitmap loadFavicon(String hash, String url, BitmapDiskCache fileCache){
        Bitmap icon = null;
        if(fileCache != null && fileCache.contains(hash)) return fileCache.get(hash);
        // Links on two particular hosts are swapped for fixed icon image URLs, so the cache entry
        // under hash holds that icon.
        if(url.startsWith("https://www.gamezop.com")) url = "https://static.gamezop.com/peach/assets/favicons/cropped-favicon-32x32.png";
        else if(url.startsWith("https://link.coupang.com/")) url = "https://image9.coupangcdn.com/image/coupang/favicon/v2/favicon.ico";
        try {
            URL link = new URL(url);
            URLConnection connection = link.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            // Redirects are followed by hand so that only http and https hops are accepted, and at
            // most five of them.
            InputStream inputStream = new BufferedInputStream(openFollowingRedirects(connection));
            icon = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if(icon != null && fileCache != null)
                fileCache.put(hash, icon);
        }catch (Exception ignore){
            return null;
        }
        return icon;
    }
    /**
     * Each pass turns off automatic following and reads the status. On a redirect it resolves the
     * Location header against the current URL and opens a new connection, so a relative Location
     * such as /a keeps the current host. A missing Location, a target that is not http or https,
     * or a sixth redirect throws SecurityException. Non-HTTP connections and non-redirect statuses
     * return the stream from the first pass.
     */
    private static final InputStream openFollowingRedirects(URLConnection c) throws IOException {
        int maxRedirects = 5;
        int n = 0;
        boolean redirect;
        InputStream in;
        do {
            redirect = false;
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).setInstanceFollowRedirects(false);
            }
            in = c.getInputStream();
            if (c instanceof HttpURLConnection) {
                HttpURLConnection hc = (HttpURLConnection) c;
                int status = hc.getResponseCode();
                // 300..307, except 304 (not modified) and 306 (unused)
                if (status >= HttpURLConnection.HTTP_MULT_CHOICE &&
                        status <= 307 &&
                        status != 306 &&
                        status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    URL base = hc.getURL();
                    String loc = hc.getHeaderField("Location");
                    URL target = null;
                    if (loc != null) {
                        target = new URL(base, loc);
                    }
                    hc.disconnect();
                    if (target == null
                            || !(target.getProtocol().equals("http")
                            || target.getProtocol().equals("https"))
                            || n >= maxRedirects) {
                        throw new SecurityException("illegal URL redirect");
                    }
                    c = target.openConnection();
                    n++;
                    redirect = true;
                }
            }
        } while (redirect);
        return in;
    }
    /**
     * Walks the tree depth first, detaching children and dropping image drawables and backgrounds
     * so the views no longer hold their bitmaps.
     */
    public static final void recycleView(View v){
        if(v == null) return;
        if(v instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) v;
            int count = vg.getChildCount();
            for(int i = 0; i < count; i++)
                recycleView(vg.getChildAt(i));
            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are cleared but left attached.
            if(!(v instanceof AdapterView))
                vg.removeAllViews();
        }
        if(v instanceof ImageView)
            ((ImageView) v).setImageDrawable(null);
        v.setBackground(null);
    }
    /**
     * Reads the whole stream in 1 KB chunks and closes it on success. On an IOException the stack
     * trace is printed and null is returned.
     */
    public static final byte[] readStreamBytes(InputStream inputStream) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int n = 0;
        byte[] buffer = new byte[1024];
        byte[] byteArray = null;
        try {
            while(true){
                if(!((n = inputStream.read(buffer)) != -1)) break;

                byteBuffer.write(buffer, 0, n);
            }
            byteArray = byteBuffer.toByteArray();
            byteBuffer.close();
            inputStream.close();
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
        return byteArray;
    }
    public static final void setCookie(String url, String value){
        CookieManager.getInstance().setCookie(url, value);
    }
    public static final String getCookie(String url){
        String cookies = CookieManager.getInstance().getCookie(url);
        // Callers get an empty string instead of null when no cookie exists for url.
        if(cookies == null) cookies = "";
        return cookies;
    }
    /**
     * Returns the suffix from the last dot, dot included: photo.tar.gz gives .gz, and a name with
     * no dot gives an empty string. A name like .profile is returned whole.
     */
    public static final String getFileExtension(String name){
        int end_str = name.lastIndexOf(".");
        if(end_str >= 0){
            return name.substring(end_str);
        }
        return "";
    }
    /**
     * Downloads url as text with one-second connect and read timeouts, decoding bytes as
     * ISO-8859-15 and ending each line with the platform separator. Every failure is swallowed, so
     * the result is whatever was read so far, possibly empty, and never null.
     */
    public static final String fetchUrlText(String strUrl){
        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            URL url = new URL(strUrl);
            HttpURLConnection connection;
            boolean isNotHttps = strUrl.contains("http://");
            if(isNotHttps){
                connection = (HttpURLConnection) url.openConnection();
            }else{
                connection = (HttpsURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);

            connection.setRequestProperty("User-Agent", "Stargon/2.9.0");
            connection.setDoOutput(false);

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-15"));
            while((line= rd.readLine()) != null) {
                sb.append(line + System.lineSeparator());
            }

            rd.close();
            connection.disconnect();
        } catch (Exception ignore){
        } catch (Throwable ignore){
        }
        return sb.toString();
    }

    /**
     * Reads a Gson JSON list from the data key of the preference file filename. When nothing is
     * stored, it builds four default portal URLs, saves them through saveList under the file named
     * item and returns them.
     */
    public ArrayList<CharSequence> loadUrlList(String filename, boolean isRecent){
        ArrayList<CharSequence> list;
        SharedPreferences urlList = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        String ritem = urlList.getString("data", "");
        if(ritem.isEmpty()) {
            list = new ArrayList<>();
            list.add("https://m.naver.com");
            list.add("https://m.daum.net");
            list.add("https://www.google.com");
            list.add("https://m.nate.com");
            saveList("item", list);
        } else {
            // With the raw List type Gson picks its own element types, so JSON string entries come
            // back as String.
            Type listT = new TypeToken<List>(){}.getType();
            list = new Gson().fromJson(ritem, listT);
        }
        return list;
    }


    public boolean hasNoMenuKey(){
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Resolves one theme attribute to the resource it references, or -1 when the theme gives it
     * none.
     */
    public static final int getThemeResourceId(Context context, int r) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{r});
        return typedArray.getResourceId(0, -1);
    }
    public final int getThemeAttrResourceId(int r){
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{r});
        return typedArray.getResourceId(0,-1);
    }
    /**
     * Groups thousands for the app locale: 1234567 prints as 1,234,567 in English, and other
     * locales use their own grouping symbol.
     */
    public static String formatNumber(int count) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(BrowserViewUtils.locale);
        formatter.applyPattern("#,###");
        return formatter.format(count);
    }
    public final int getThemeColor(int r){
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{r});
        return typedArray.getColor(0,-1);
    }


    /**
     * Registers an existing file path with the media store as a JPEG stamped with the current
     * time.
     */
    public void addToGallery(Context context, String dir) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, dir);
        try {
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // A media store under scoped storage refuses the _data column; the file stays saved.
        }
    }

    /**
     * Three-state result: null when there is no active network, true when the active network is
     * Wi-Fi, and false for any other transport such as cellular. The Boolean must be null-checked
     * before unboxing.
     */
    public Boolean isNetworkAvailable(){
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network;
        // Before API 23 the type of the active NetworkInfo is compared; later versions check the
        // transport in the active network's capabilities.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo != null)
                isConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            else return null;
        } else {
            network = connectivityManager.getActiveNetwork();
            if(network != null)
                isConnected = connectivityManager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            else return null;
        }
        return isConnected;
    }

    /**
     * Marshals the bundle's Parcel bytes into folder/r.bundle, replacing any earlier file;
     * loadBundle reverses this by name from the history directory. Failures are dropped silently.
     */
    public void saveBundle(Bundle bundle, File folder, int r) {
        File file = new File(folder, r + ".bundle");
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            Parcel parcel = Parcel.obtain();
            bundle.writeToParcel(parcel, 0);
            fos.write(parcel.marshall());
            fos.flush();
            fos.close();
        } catch (Exception ignore) {
        }
    }
    /**
     * Sizes the grid to show its rows without scrolling. The grid measured with unspecified bounds
     * gives one row's height; that height plus the vertical spacing is multiplied by the row
     * count. With height 100, spacing 8, 7 items and 3 columns, 7/3 is 2 by integer division, so 3
     * rows give 324 px.
     */
    public void fitGridHeight(GridView listview) {
        ListAdapter listAdapter = listview.getAdapter();
        if (listAdapter == null) return;
        listview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int totalHeight = (listview.getMeasuredHeight() + listview.getVerticalSpacing()) * (1 + (int) Math.floor(listAdapter.getCount() / listview.getNumColumns()));
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight;
        listview.setLayoutParams(params);
        listview.requestLayout();
    }
    /**
     * Applies the same idea to a list: measured height plus divider height, times the item count.
     * The existing LayoutParams object is changed in place, and requestLayout then applies it.
     */
    public void fitListHeight(ListView listview) {
        ListAdapter listAdapter = listview.getAdapter();
        if (listAdapter == null) return;
        listview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int totalHeight = (listview.getMeasuredHeight() + listview.getDividerHeight()) * listAdapter.getCount();
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight;
        listview.requestLayout();
    }
    /**
     * Defers building the thumb until the view tree is about to draw. A first pre-draw listener
     * hands over to ThumbLoadListener, which scales resource svgId to a dp-sized square and
     * installs it.
     */
    public void setThumbPreview(SeekBar seekBar, int svgId, int dp) {
        final ViewTreeObserver observer = seekBar.getViewTreeObserver();
        observer.addOnPreDrawListener(new SeekBarThumbListener(this,seekBar,dp,svgId));
    }
    /**
     * Leaves an empty marker file named r.pointer, and readPointer later recovers r from that
     * name. An existing file is left as it is and errors are ignored.
     */
    public void createPointer(File folder, int r) {
        File file = new File(folder, r + ".pointer");
        try {
            file.createNewFile();
        } catch (IOException ignore) {}
    }
    /**
     * Null bitmaps and a null cache are skipped silently.
     */
    public void cacheBitmap(String key, Bitmap bitmap, BitmapDiskCache cache) {
        if(bitmap != null && cache != null)
            cache.put(key, bitmap);
    }
    /**
     * Stores the list as Gson JSON under key data in the preference file named KEY, the format
     * loadUrlList and getSearchEngineArray read back.
     */
    public void saveList(String KEY, ArrayList<CharSequence> list){
        SharedPreferences setList = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setList.edit();
        String json = new Gson().toJson(list);
        try{
            editor.putString("data", json);
            editor.apply();
        } catch (Exception ignore){}
    }
    /**
     * A font whose URL is default is stored as null. Gson writes that as the text null, and
     * getFontStyle parses it back to null.
     */
    public void saveFontStyle(FontSpec font){
        if(font != null && font.getUrl().equals("default")){
            font = null;
        }
        SharedPreferences.Editor editor = prefs.edit();
        String json = new Gson().toJson(font);
        try {
            editor.putString("fontStyle", json);
            editor.apply();
        } catch (Exception ignore){}
    }
    /**
     * Writes item as single-line Gson JSON to folder/r.txt, overwriting any earlier file;
     * loadRecordFile reads back only the first line, which this format satisfies.
     */
    public void saveRecordFile(ItemGroup item, File folder, int r) {
        if(item == null) return;
        Gson gson = new Gson();
        String json = gson.toJson(item);
        try {
            FileWriter fw = new FileWriter(folder.getAbsolutePath()
                    + "/" + r + ".txt", false);
            fw.write(json);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public float getFloat(String key,float def){
        return prefs.getFloat(key, def);
    }
    public int getInt(String key,int def){
        return prefs.getInt(key, def);
    }
    public String getHomeUrl(){
        return prefs.getString("homeUrl",   "https://www.google.com");
    }
    /**
     * Takes the first .pointer file in listFiles order, parses its base name as the index and
     * deletes the file, so each pointer is consumed once. Returns 0 when there is none; a
     * non-numeric name throws NumberFormatException.
     */
    public int readPointer(File readDir){
        int last = 0;
        File[] files = new File(readDir.getAbsolutePath()).listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".pointer")) {
                last = Integer.parseInt(name.replace(".pointer", ""));
                files[i].delete(); // 포인터 용도의 파일은 지울 것!
                break;
            }
        }
        return last;
    }
    public boolean getBoolean(String key,boolean def){
        return prefs.getBoolean(key, def);
    }
    /**
     * Formats seconds as H:MM:SS, leaving out the hour when it is zero and always printing minutes
     * with two digits. 3725 gives sec 5, hour 1, min 2 and prints 1:02:05; 120 prints 02:00; 3600
     * prints 1:00:00.
     */
    public String formatDuration(int duration){
        int sec = duration % 60;
        duration /= 60; // 초,분,시간 순으로 나누기 위해
        int hour = duration / 60,
                min = duration % 60;
        boolean hasSec = sec > 0;
        StringBuilder ptn = new StringBuilder();
        if(hasSec){
            if(hour > 0) ptn.append(String.format(BrowserViewUtils.locale, "%d:", hour));
            if(min > 0) ptn.append(String.format(BrowserViewUtils.locale, "%02d:", min));
            else ptn.append(String.format(BrowserViewUtils.locale, "%02d:", 0));
            ptn.append(String.format(BrowserViewUtils.locale, "%02d", sec)); // 초는 필수
        } else if(hour > 0){
            ptn.append(hour).append(String.format(BrowserViewUtils.locale, ":%02d:", min))
                    .append(String.format("%02d", sec)); // 초는 필수
        }else {
            ptn.append(String.format(BrowserViewUtils.locale, "%02d:", min)).append(String.format("%02d", sec)); // 초는 필수
        }
        return ptn.toString();
    }
    /**
     * The ad counter lives in a separate preference file named update, not in the shared settings
     * file.
     */
    public int getAdCount(){
        return context.getSharedPreferences("update", Context.MODE_PRIVATE).getInt("ad", 0);
    }
    public void setAdCount(int count){
        SharedPreferences.Editor editor = context.getSharedPreferences("update", Context.MODE_PRIVATE).edit();
        try {
            editor.putInt("ad", count);
            editor.apply();
        } catch (Exception ignore){}
    }

    /**
     * Truncates toward zero: with a scaled density of 2.5, 5 sp gives 12.
     */
    public int spToPx(int sp){
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
    }
    public int ptToPx(int pt){
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PT, pt, displayMetrics);
    }
    /**
     * Pixel units pass through applyDimension unchanged, so this returns px itself.
     */
    public int pxValue(int px){
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, px, displayMetrics);
    }
    /**
     * Picks the unit as the floor of log base 1024 of size and keeps up to two decimals with
     * grouping. 1536 gives index 1 and 1.5, so 1.5KB; 500 gives 500bytes. Zero or negative sizes
     * show the localized unknown string.
     */
    public final String formatSize(long size){
        String hrSize;
        String[] units = new String[] { "bytes", "KB", "MB", "GB"};
        if(size > 0){
            int unitIndex = (int) Math.floor(Math.log(size) / Math.log(1024.0));
            double sizeConvert = size / Math.pow(1024, Math.floor(unitIndex));
            DecimalFormat df = new DecimalFormat("#,###.##");
            hrSize = df.format(sizeConvert) + units[unitIndex];
        } else {
            hrSize = context.getString(R.string.unknown);
        }
        return hrSize;
    }
    /**
     * Uses the same conversion as formatSize, but zero or negative sizes give 0KB instead of the
     * unknown text.
     */
    public final String formatSizeOrZero(long size){
        String hrSize;
        String[] units = new String[] { "bytes", "KB", "MB", "GB"};
        if(size > 0){
            int unitIndex = (int) Math.floor(Math.log(size) / Math.log(1024.0));
            double sizeConvert = size / Math.pow(1024, Math.floor(unitIndex));
            DecimalFormat df = new DecimalFormat("#,###.##");
            hrSize = df.format(sizeConvert) + units[unitIndex];
        } else {
            hrSize = "0KB";
        }
        return hrSize;
    }
    /**
     * Parses a decimal string first, so non-numeric text throws NumberFormatException. Unlike
     * formatSize it puts a space before the unit, as in 1.5 KB.
     */
    public final String formatSizeText(String size){
        Long size_val = Long.parseLong(size);
        String hrSize;
        String[] units = new String[] { "bytes", "KB", "MB", "GB"};
        if(size_val>0){
            int unitIndex = (int) Math.floor(Math.log(size_val) / Math.log(1024.0));
            double sizeConvert = size_val/ Math.pow(1024, Math.floor(unitIndex));
            DecimalFormat df = new DecimalFormat("#,###.##");
            hrSize = df.format(sizeConvert)+" "+units[unitIndex];
        } else {
            hrSize = context.getString(R.string.unknown);
        }
        return hrSize;
    }
    public String getString(String key, String def){
        return prefs.getString(key, def);
    }
    /**
     * Returns 0 when key is absent; a key stored with another type makes SharedPreferences throw
     * ClassCastException.
     */
    public int getStoredInt(String key){
        return prefs.getInt(key, 0);
    }
    public boolean getStoredBoolean(String key){
        return prefs.getBoolean(key, false);
    }
    /**
     * Formats the current time in the default locale as a 13-character yyMMdd_HHmmss string for
     * use in file names.
     */
    public String timestampName(){
        return new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
    }
    public String getStoredString(String key){
        return prefs.getString(key, "");
    }
    /**
     * Maps 0 to 3 to fixed user-agent strings. 0 and 1 are Android phone agents carrying the app
     * token, and 2 and 3 are phone and tablet agents of another mobile platform. Any other number
     * returns null.
     */
    public String getUserAgent(int typeNumber){
        String type = null;
        switch (typeNumber) {
            case 3:
                type = "Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25;ipad2";
                break;
            case 2:
                type = "Mozilla/5.0 (iPhone; CPU OS 11_0 like Mac OS X) AppleWebKit/604.1.25 (KHTML, like Gecko) Version/11.0 Mobile/15A372 Safari/604.1";
                break;
            case 1:
                type = "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 5 Build/M4B30Z; wv) AppleWebKit/537.36 (KHTML, like Gecko) Stargon/2.9.0 Chrome/46.0.2490.76 Mobile Safari/537.366";
                break;
            case 0:
                type = "Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 (KHTML, like Gecko) Stargon/2.9.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        }
        return type;
    }

    /**
     * Deletes every file directly inside webViewHistory and leaves the directory itself in place.
     */
    public void clearHistory(){
        String historyPath = context.getFilesDir().getAbsolutePath()+"/webViewHistory";
        File dir = new File(historyPath);
        if(dir.isDirectory()){
            File[] files = dir.listFiles();
            for(int i = 0; i < files.length; i++){
                files[i].delete();
            }
        }
    }
    /**
     * Reads the JSON stored by saveFontStyle; a missing or empty value, or a parse failure,
     * returns null.
     */
    public FontSpec getFontStyle() {
        String json = prefs.getString("fontStyle", null);
        FontSpec font = null;
        if(json != null && !json.isEmpty()) {
            try {
                // Renames every e key to f before parsing, so a value stored under e is read as f.
                json = json.replace("\"e\":", "\"f\":");
                Type listFont = new TypeToken<FontSpec>(){}.getType();
                Gson gson = new Gson();
                font = gson.fromJson(json, listFont);
            } catch (Exception ignore) {

            }
        }
        return font;
    }
    /**
     * Uses the downPath setting when it names an existing directory. Otherwise it falls back to
     * the public Downloads directory and creates that one level if absent.
     */
    public String getDownloadPath(){
        String downPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File dir = new File(getString("downPath", downPath));
        if(!dir.isDirectory()) {
            dir = new File(downPath);
            if(!dir.isDirectory()) dir.mkdir();
        }
        return dir.getAbsolutePath();
    }
    /**
     * Creates the history directory, parents included, so later reads and writes there can assume
     * it exists.
     */
    public File getHistoryDir() {
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/webViewHistory");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    public void deleteHistoryFile(String fileName){
        if(fileName == null) return;
        String historyPath = context.getFilesDir().getAbsolutePath()+"/webViewHistory";
        File file = new File(historyPath, fileName);
        if(file.isFile()) file.delete();
    }
    public String normalizeUrl(String url){
        Pattern pattern = Pattern.compile("[0-9a-zA-z0-9\\-]{2,63}\\.[a-zA-z0-9]{2,3}");
        if(pattern.matcher(url).find()) {
            if (!url.matches("^http[s]?://.*")) {
                url = "http://" + url;
            }
        } else {
            Toast.makeText(getContext(), context.getString(R.string.wrongURL), Toast.LENGTH_LONG).show();
            url = null;
        }
        return url;
    }

    public Context getContext(){
        return context;
    }

    /**
     * Reads the whole history file into memory and unmarshals it into a fresh Parcel. The position
     * is rewound to 0 before readBundle, because unmarshall leaves it at the end. Returns null for
     * a null name, a missing file or any failure.
     */
    public Bundle loadBundle(String name) {
        Bundle RecordBundle = null;
        if (name == null) return RecordBundle;
        File loadFile = new File(getHistoryDir(), name);
        if (!loadFile.isFile()) return RecordBundle;
        try {
            FileInputStream fis = new FileInputStream(loadFile);
            byte[] data = new byte[(int) loadFile.length()];
            fis.read(data);
            fis.close();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            RecordBundle = parcel.readBundle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RecordBundle;
    }
    /**
     * Returns null for a null name. A missing file leaves the fresh empty ItemGroup as the result,
     * and an empty file makes Gson return null.
     */
    public ItemGroup loadRecordFile(String name){
        if(name == null) return null;
        ItemGroup recordItem = new ItemGroup();
        File loadFile = new File(getHistoryDir(), name);
        try {
            FileReader fr = new FileReader(loadFile);
            BufferedReader br = new BufferedReader(fr);
            String json = br.readLine();
            Type listGroup = new TypeToken<ItemGroup>(){}.getType();
            Gson gson = new Gson();
            recordItem = gson.fromJson(json, listGroup);
            br.close();
            fr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ignore){
        }
        return recordItem;
    }
    /**
     * Reads a Gson list of TabState from key data of the preference file name; when nothing is
     * stored it returns the locale defaults without saving them.
     */
    public ArrayList<TabState> getSearchEngineArray(String name) {
        ArrayList<TabState> temp;
        String searchEngineJson = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString("data", "");
        if(searchEngineJson.isEmpty()){
            temp = new ArrayList<>();
            temp.addAll(defaultSearchEngines());
        } else {
            Type listTab = new TypeToken<List<TabState>>(){}.getType();
            Gson gson = new Gson();
            temp = gson.fromJson(searchEngineJson, listTab);
        }
        return temp;
    }

    /**
     * Strips the characters | \ ? * < " : > / so the name can be used as a file name; a:b?.txt
     * becomes ab.txt.
     */
    public String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[" + "|\\\\?*<\":>/" + "]+", "");
    }
    /**
     * Splits off the extension, then tries name_0, name_1 and so on until no such file exists,
     * returning only the file name. With report.pdf and report_0.pdf present the result is
     * report_1.pdf.
     */
    public String uniqueFileName(String folderPath, String fileName) {
        String extension = "";
        fileName = sanitizeFileName(fileName);
        String tempExtension = getFileExtension(fileName);
        if (!tempExtension.isEmpty()) {
            extension = tempExtension.replace(".", "");
            fileName = fileName.replace(tempExtension, "");
        }
        // A name without an extension gets no trailing dot.
        if (!extension.isEmpty()) extension = "." + extension;
        File file = new File(folderPath, fileName + extension);
        int i = 0;
        while (file.isFile()) {
            try {
                file = new File(folderPath, fileName + "_" + i + extension);
            } catch (Exception ignore) {
                file = new File(folderPath, fileName + "_" + 0 + extension);
            }
            i++;
        }
        return file.getName();
    }
    /**
     * Works like uniqueFileName but returns the name without its extension. A non-null extension
     * is taken as given, without a leading dot, and any extension in fileName then stays in the
     * base name. For photo with extension jpg and photo.jpg present, the result is photo_0.
     */
    public String uniqueFileBaseName(String folderPath, String fileName, String extension) {
        fileName = sanitizeFileName(fileName);
        if (extension == null) {
            String tempExtension = getFileExtension(fileName);
            if(!tempExtension.isEmpty()) {
                extension = tempExtension.replace(".", "");
                fileName = fileName.replace(tempExtension, "");
            }
        }
        File file = new File(folderPath, fileName + "." + extension);
        int i = 0;
        while (file.isFile()) {
            try {
                file = new File(folderPath, fileName + "_" + i + "." + extension);
            } catch (Exception ignore) {
                file = new File(folderPath, fileName + "_" + 0 + "." + extension);
            }
            i++;
        }
        // Cuts at the last dot, which is the one added before the extension.
        return file.getName().substring(0, file.getName().lastIndexOf("."));
    }
    /**
     * Returns false when the file cannot be written or the data is not valid Base64.
     */
    public boolean writeBase64File(File file, String data){
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(Base64.decode(data, Base64.DEFAULT));
            fos.flush();
            fos.close();
        } catch (IOException e) {
            return false;
        } catch (Throwable e){
            return false;
        }
        return true;
    }

    /**
     * Stores def as the value for key in the shared settings file; apply updates memory at once
     * and writes to disk in the background.
     */
    public void putFloat(String key,float def){
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putFloat(key, def);
            editor.apply();
        } catch (Exception ignore){}
    }

    /**
     * Unlike setOfferUrl, a null homeUrl is written, which removes the key so that getHomeUrl
     * returns its default again.
     */
    public void setHomeUrl(String homeUrl){
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString("homeUrl", homeUrl);
            editor.apply();
        } catch (Exception ignore){}
    }

    public void putString(String key,String def){
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString(key, def);
            editor.apply();
        } catch (Exception ignore){}
    }
    /**
     * Truncates toward zero: at density 2.0, 24 dp gives 48 px, and at 1.5, 7 dp gives 10.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, displayMetrics);
    }
    public void putBoolean(String key,boolean def){
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putBoolean(key, def);
            editor.apply();
        } catch (Exception ignore){}
    }
    public void putInt(String key,int def){
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putInt(key, def);
            editor.apply();
        } catch (Exception ignore){}
    }
    /**
     * From API 24 the first entry of the configured locale list is the primary one; older versions
     * expose a single locale field.
     */
    public Locale getLocale(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }
}

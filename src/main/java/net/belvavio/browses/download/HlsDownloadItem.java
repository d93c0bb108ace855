/*
 * Holds the state of one HLS download, including its playlist URL, headers, file details, progress
 * counters and flags. prepare runs once to fetch the playlist through parseM3u8Segments. That
 * method follows master playlists (or JSON bodies naming an .m3u8) down to a media playlist and
 * fills four parallel lists: segment URLs, sizes, start offsets and byte ranges. While parsing, it
 * probes the sizes of up to two segments and builds the size estimate from them.
 * loadThumbnailAsync grabs a frame on a background thread, records the video height and notifies
 * the adapter through a main-thread handler. The builder, bitmap and last playlist URL are
 * transient and are not serialized.
 */
package net.belvavio.browses.download;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.belvavio.browses.model.ImageLoader;
import net.belvavio.browses.utils.BitmapUtils;
import net.belvavio.browses.utils.BrowserUtils;
import net.belvavio.browses.utils.TlsSocketFactory;
import net.belvavio.browses.web.BrowserFragment;

/**
 * HLS 다운로드 항목
 */
public class HlsDownloadItem implements Serializable {
    /**
     * Built as the sum of probed segment sizes during parsing, then replaced by an extrapolation
     * in prepare once sizeEstimated is set.
     */
    private long estimatedSize = 0;
    private long downloadedBytes = 0;
    private boolean started;
    private boolean prepared;
    private boolean finished;
    private boolean canceled;
    private boolean resumable;
    private boolean sizeEstimated; // 예상 용량 사용
    private boolean completed;
    private boolean thumbLoading; // 썸네일 로드중
    private boolean hidden;
    private boolean saved;
    /**
     * These four lists are index-aligned, one entry per segment; each is null until prepare
     * creates it.
     */
    private ArrayList<String> segmentUrls;
    private ArrayList<Long> segmentSizes;
    private ArrayList<Long> segmentStarts;
    /**
     * Entries hold "length" or "length@offset" from #EXT-X-BYTERANGE, or null where a segment has
     * no valid range.
     */
    private ArrayList<String> byteRanges;
    private transient NotificationCompat.Builder notificationBuilder;
    private transient Bitmap thumbnail;
    private String userAgent;
    private File file;
    private String mimeType;
    private String url;
    private String title;
    private String fileName;
    private String fileType;
    private String directory;
    private Map<String, String> headers;
    private int downloadId;
    private int segmentIndex = 0;
    /**
     * The last variant playlist URL that the parser followed into. It is null if none was
     * followed, and after deserialization.
     */
    private transient String lastSegmentUrl = null;
    /**
     * Set from the extracted frame's smaller side, and stays 0 if no frame was obtained.
     */
    private int videoHeight = 0;
    /**
     * 0 means unselected; positive values are assigned by DownloadListAdapter.toggleSelection.
     */
    private int selectNum = 0;
    private int errorCount = 0;

    // 화면 표시용 썸네일을 가져오고 videoHeight 계산
    private Bitmap extractThumbnail(String mediaUrl) {
        Bitmap b = null;
        Map<String, String> h = new HashMap<>();
        // Copies the item's headers into a fresh map so the User-Agent and Cookie overrides below
        // never modify the item's own map.
        if (headers != null)
            for (String i: headers.keySet())
                h.put(i, headers.get(i));
        h.put("User-Agent", BrowserFragment.userAgent);
        h.put("Cookie", BrowserUtils.getCookie(mediaUrl));
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(mediaUrl, h);
            // 대표 프레임 추출
            b = m.getFrameAtTime();
            // Takes the shorter side as the height, so a 1280x720 frame or a 720x1280 portrait
            // frame both give 720.
            videoHeight = Math.min(b.getWidth(), b.getHeight());
            // Any exception in the try leaves b at its last assignment, which is null when
            // retrieval failed, so callers must handle a null thumbnail.
            b = BitmapUtils.scale(b, 270, 270);
        } catch (Exception e) {
        } finally {
            try {
                // release() runs even after a failed extraction; an exception from it is
                // ignored so the bitmap can still be returned.
                m.release();
            } catch (IOException | RuntimeException ignore) {
            }
        }
        return b;
    }

    /**
     * Reads the playlist line by line and appends the segments it finds to setting's lists. It
     * recurses into the first variant playlist it meets. Every exception is swallowed, so a failed
     * fetch leaves the lists as far as they were filled.
     */
    private void parseM3u8Segments(String m3u8Url, HlsDownloadItem setting, TlsSocketFactory tlsSocketFactory) {
        try {
            URL u = new URL(m3u8Url);
            HttpURLConnection conn;
            if (m3u8Url.startsWith("http://")) conn = (HttpURLConnection) u.openConnection();
            else {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setSSLSocketFactory(tlsSocketFactory);
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);

            Map<String, String> headers = setting.getHeaders();
            if (headers != null)
                for (String key : headers.keySet())
                    conn.setRequestProperty(key, headers.get(key));
            conn.setRequestProperty("Cookie", BrowserUtils.getCookie(u.toString()));
            conn.setDoOutput(false);

            // The body is decoded as UTF-8.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            boolean isM3u8 = false, isJson = false;
            String line;
            boolean ti = false;
            // 하위 재생목록(m3u8) 주소를 가리키는 줄
            boolean isStream = false;
            while ((line = br.readLine()) != null) {
                // Validates the first line only: it must be exactly "#EXTM3U" or begin with "{",
                // otherwise parsing stops with nothing added. Once isM3u8 is set, later lines skip
                // this check.
                if (!isM3u8 && !(line.equals("#EXTM3U") || line.startsWith("{")))
                    break;
                if (!isM3u8 && line.startsWith("{"))
                    isJson = true;
                isM3u8 = true;

                // For a JSON body, each line is searched for the first .m3u8 URL (with optional
                // query). A match replaces the line and marks it as a playlist to follow.
                if (isJson) {
                    Pattern pt = Pattern.compile("[a-zA-Z0-9@\\-:%_+~#=.()/,]{1,2047}\\.m3u8(\\?[a-zA-Z0-9@\\-.:%_+&~#=]{1,2047})?");
                    Matcher m = pt.matcher(line);
                    if (m.find()) {
                        isStream = true;
                        line = m.group();
                    }
                }
                // Marks the next non-tag line as a media segment URI.
                if (line.startsWith("#EXTINF")) {
                    ti = true;
                    continue;
                }
                // Marks the next non-tag line as a variant playlist URI.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    isStream = true;
                    continue;
                }
                // Records the range so its index matches the segment that follows; for
                // "#EXT-X-BYTERANGE:1000@500" the stored value is "1000@500".
                if (line.startsWith("#EXT-X-BYTERANGE")) {
                    Pattern byteRangePattern = Pattern.compile("^#EXT-X-BYTERANGE:([0-9]{1,10}[@0-9]{0,11})$");
                    Matcher byteRangeMatcher = byteRangePattern.matcher(line);
                    if (byteRangeMatcher.find()) {
                        setting.getByteRanges().add(byteRangeMatcher.group(1));
                    } else {
                        setting.getByteRanges().add(null);
                    }
                }

                if ((ti || isStream) && !line.startsWith("#")) {
                    String address;
                    if (line.matches("^http[s]?://.*"))
                        address = m3u8Url.substring(0, 0) + line;
                    else if (line.startsWith("/"))
                        address = m3u8Url.substring(0, m3u8Url.indexOf("/", 8)) + line;
                    else
                        address = m3u8Url.substring(0, m3u8Url.lastIndexOf("/") + 1) + line;
                    // Carries the playlist's query string, from its last "?", onto each resolved
                    // address unless the address already contains it.
                    String query = m3u8Url.contains("?") ? m3u8Url.substring(m3u8Url.lastIndexOf("?")) : null;
                    if (query != null && !address.contains(query))
                         address += query;
                    // Only the first variant is followed: the recursive call fills the same lists,
                    // then this level stops reading.
                    if (isStream) {
                        lastSegmentUrl = "" + address;
                        parseM3u8Segments(address, setting, tlsSocketFactory);
                        break;
                    }
                    try {
                        // Opens a connection only to read Content-Length for the first two
                        // segments. From the third segment on, sizes are stored as 0 and
                        // sizeEstimated is set, which makes prepare extrapolate the total.
                        if (!setting.isSizeEstimated() && setting.getSegmentUrls().size() < 2) {
                            URL segUrl = new URL(address);
                            HttpURLConnection urlConnection;
                            if (address.startsWith("http:"))
                                urlConnection = (HttpURLConnection) segUrl.openConnection();
                            else {
                                urlConnection = (HttpsURLConnection) segUrl.openConnection();
                                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(tlsSocketFactory);
                            }
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setReadTimeout(60000);
                            Map<String, String> headers2 = setting.getHeaders();
                            if (headers != null)
                                for (String key : headers2.keySet())
                                    urlConnection.setRequestProperty(key, headers2.get(key));
                            urlConnection.setRequestProperty("Cookie", BrowserUtils.getCookie(segUrl.toString()));
                            urlConnection.setDoOutput(false);
                            long segmentSize = urlConnection.getContentLength(); // 각 조각 크기 (Bytes)
                            urlConnection.disconnect();
                            setting.setEstimatedSize(setting.getEstimatedSize() + segmentSize);
                            setting.getSegmentSizes().add(segmentSize);
                            setting.getSegmentStarts().add(0L);
                        } else {
                            setting.getSegmentSizes().add(0L);
                            setting.getSegmentStarts().add(0L);
                            setting.setSizeEstimated(true);
                        }
                        setting.getSegmentUrls().add(address);
                        // Pads byteRanges with null when the segment had no range tag, keeping it
                        // the same length as segmentUrls.
                        if (setting.getByteRanges().size() < setting.getSegmentUrls().size())
                            setting.getByteRanges().add(null);
                    } catch (IOException e) {
                    }
                    ti = false;
                }
                // The end tag stops reading even if lines follow it.
                if (line.equals("#EXT-X-ENDLIST")) break;
            }
            conn.disconnect();
            br.close();
        } catch (Exception e) {
        }
    }

    public void setSelectNum(int selectNum) {
        this.selectNum = selectNum;
    }

    public void setEstimatedSize(long estimatedSize) {
        this.estimatedSize = estimatedSize;
    }

    public void setNotificationBuilder(NotificationCompat.Builder builder) {
        this.notificationBuilder = builder;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Stores the URL-decoded name, so "my%20video" becomes "my video", and falls back to the raw
     * string if decoding throws.
     */
    public void setFileName(String fileName) {
        try {
            this.fileName = URLDecoder.decode(fileName, "UTF-8");
        }catch (UnsupportedEncodingException e) {
            this.fileName = fileName;
        }
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Sets thumbLoading before starting the thread, and this method never clears it. After
     * extraction it posts a message carrying the adapter to ImageLoader.mainHandler so the list
     * can be updated on the main thread.
     */
    public void loadThumbnailAsync(DownloadListAdapter adapter) {
        thumbLoading = true;
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> segs = getSegmentUrls();
                // Uses the first segment once prepare has run and found segments, otherwise the
                // playlist URL itself.
                String source = started && segs != null && !segs.isEmpty() ? segs.get(0) : getUrl();
                thumbnail = extractThumbnail(source);
                ImageLoader.mainHandler.obtainMessage(0, adapter).sendToTarget();
            }
        }.start();
    }

    public void prepare(TlsSocketFactory tlsSocketFactory) {
        // Runs at most once per item, because started is set before parsing; the started flag also
        // changes the thumbnail source.
        if (started) return;
        started = true;
        segmentUrls = new ArrayList<>();
        segmentSizes = new ArrayList<>();
        segmentStarts = new ArrayList<>();
        byteRanges = new ArrayList<>();
        estimatedSize = 0L;
        parseM3u8Segments(getUrl(), this, tlsSocketFactory);
        if (segmentUrls.size() > 0) {
            // The type is decided by the first segment only: ".ts" gives ts and video/MP2T, and
            // anything else gives mp4.
            String extension = segmentUrls.get(0).endsWith(".ts") ? "ts" : "mp4";
            setFileType(extension);
            setMimeType(segmentUrls.get(0).endsWith(".ts") ? "video/MP2T" : "video/mp4");
            // With three or more segments, the total is the first segment's size times the count
            // times 1.5. For example, 1,000,000 bytes × 10 segments × 1.5 gives 15,000,000. This
            // replaces the probed sum.
            if (sizeEstimated)
                setEstimatedSize((long) (segmentSizes.get(0) * (segmentUrls.size()) * 1.5));
        }
    }


    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getSelectNum() {
        return selectNum;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public ArrayList<Long> getSegmentStarts() {
        return segmentStarts;
    }

    public ArrayList<String> getByteRanges() {
        return byteRanges;
    }

    public boolean isThumbLoading() {
        return thumbLoading;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSizeEstimated(boolean sizeEstimated) {
        this.sizeEstimated = sizeEstimated;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public File getFile() {
        return file;
    }

    public String getLastSegmentUrl() {
        return lastSegmentUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCompleted() {
        return completed;
    }

    public ArrayList<Long> getSegmentSizes() {
        return segmentSizes;
    }

    public boolean isResumable() {
        return resumable;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Null until prepare has run.
     */
    public ArrayList<String> getSegmentUrls() {
        return segmentUrls;
    }

    public boolean isSizeEstimated() {
        return sizeEstimated;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getDirectory() {
        return directory;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * Delegates to BitmapUtils.recycle; the adapter calls this for every item through
     * recycleThumbnails.
     */
    public void recycleThumbnail() {
        BitmapUtils.recycle(thumbnail);
    }

    public int getErrorCount() {
        return errorCount;
    }

    public boolean isHidden() {
        return hidden;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public String getUrl() {
        return url;
    }
}

package net.belvavio.browses.utils;

import android.webkit.URLUtil;

/**
 * File names for downloads, from the URL, the Content-Disposition header and the MIME type.
 */
public class FileNameBuilder {
    /**
     * The name with its extension, for example "video.mp4" for ".../video.mp4?x=1".
     */
    public static String buildFileName(String url, String contentDisposition, String mimeType) {
        // contentDisposition and mimeType may be null, as DownloadTask passes them; a name from
        // Content-Disposition takes precedence over the URL.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}

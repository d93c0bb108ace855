/*
 * Follows one redirect hop for a URL off the main thread and loads the target in either
 * MainActivity or a BrowserFragment. Each constructor stores its target and starts a worker at
 * once. The worker builds desktop-style request headers, and fetchRedirectTarget makes a single
 * request without following redirects, sharing cookies with the WebView cookie store. The Location
 * it finds, or null, is posted to redirectHandler, which loads it only if it is non-null.
 */
package net.belvavio.browses.utils;

import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.web.BrowserFragment;

public class RedirectResolver {
    /**
     * Only one of activity and browserTab is set, depending on the constructor; the handler tries
     * activity first.
     */
    private MainActivity activity;
    private BrowserFragment browserTab;
    /**
     * A null result, meaning no redirect or a failed request, is ignored so the page stays as it
     * is.
     */
    private final Handler redirectHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String resultUrl = (String) msg.obj;
            if(resultUrl != null) {
                // Swaps one fixed desktop host prefix for its mobile host; other targets,
                // including relative Locations, are loaded unchanged.
                resultUrl = resultUrl.replace("https://www.coupang.com", "https://m.coupang.com");
                if(activity != null)
                    activity.loadUrl(resultUrl);
                else if(browserTab != null)
                    browserTab.load(resultUrl);
            }
        }
    };
    
    public RedirectResolver(MainActivity activity, String url){
        this.activity = activity;
        startFetch(url);
    }
    
    public RedirectResolver(BrowserFragment browserTab, String url) {
        this.browserTab = browserTab;
        startFetch(url);
    }

    private String fetchRedirectTarget(String url, Map<String, String> header) {
        String result = null;
        try {
            URL u = new URL(url);
            HttpURLConnection con;
            if (url.startsWith("http:")) con = (HttpURLConnection) u.openConnection();
            else {
                HttpsURLConnection con1 = (HttpsURLConnection) u.openConnection();
                con1.setSSLSocketFactory(TlsSocketFactory.getSocketFactory());
                con = con1;
            }
            // Redirects are turned off so the first hop's status and Location header can be read
            // rather than the final page.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10000);
            if (header != null) {
                for (String key : header.keySet()) {
                    con.setRequestProperty(key, header.get(key));
                }
            }
            // Sends the cookies held for the host so the server sees the same session as the
            // WebView.
            con.setRequestProperty("Cookie", BrowserUtils.getCookie(u.getHost()));
            con.connect();
            // store received cookies and flush them
            List<String> headers = con.getHeaderFields().get("Set-Cookie");
            if (headers != null) {
                // Received cookies are saved under the requested host, since the connection never
                // moves to another URL, and are then flushed to persistent storage.
                for (String h : headers) BrowserUtils.setCookie(con.getURL().getHost(), h);
                CookieManager.getInstance().flush();
            }

            // Only 301, 302 and 303 count as redirects; 307, 308 and every other status give null.
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER)
                result = con.getHeaderField("Location");
        } catch (Exception ignored){}
        return result;
    }

    private void startFetch(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String agent;
                // A mobile agent drops "Mobile " and has its first parenthesised platform section
                // replaced with a desktop one, so the server answers as it would to a desktop
                // browser.
                if (!BrowserFragment.userAgent.contains("Windows NT"))
                    agent = BrowserFragment.userAgent.replace("Mobile ", "").replaceFirst("\\((.*?)\\)", "(Windows NT 6.1; WOW64)");
                else agent = BrowserFragment.userAgent;
                Map<String, String> header = new HashMap<>();
                header.put("User-Agent",agent);
                header.put("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
                header.put("Upgrade-Insecure-Requests", "1");
                // The fetch runs on this worker, and its result, possibly null, travels as msg.obj
                // to the handler.
                redirectHandler.obtainMessage(0,fetchRedirectTarget(url, header)).sendToTarget();
            }
        }).start();
    }
}

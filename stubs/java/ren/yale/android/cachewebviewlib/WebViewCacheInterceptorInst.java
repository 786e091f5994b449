/*
 * Stand-in for the WebView cache library (ren.yale.android.cachewebviewlib), which no registry
 * serves: only the members the shell calls. It caches for real, in memory: a GET resource the
 * page loads is fetched once and served from the cache after that, until clearCache().
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebViewCacheInterceptorInst {
    private static WebViewCacheInterceptorInst sInstance;

    private final Map<String, Entry> mCache = new HashMap<String, Entry>();

    private static class Entry {
        String mimeType;
        String encoding;
        byte[] data;
    }

    public static synchronized WebViewCacheInterceptorInst getInstance() {
        if (sInstance == null) {
            sInstance = new WebViewCacheInterceptorInst();
        }
        return sInstance;
    }

    /**
     * The response for a page request, from the cache or fetched and cached; null (the WebView
     * loads it itself) for what is not a GET over http(s) or does not answer 200.
     */
    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !url.startsWith("http")) {
            return null;
        }
        Entry entry;
        synchronized (mCache) {
            entry = mCache.get(url);
        }
        if (entry == null) {
            entry = fetch(url, request.getRequestHeaders());
            if (entry == null) {
                return null;
            }
            synchronized (mCache) {
                mCache.put(url, entry);
            }
        }
        return new WebResourceResponse(entry.mimeType, entry.encoding, new ByteArrayInputStream(entry.data));
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public void clearCache() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    private Entry fetch(String url, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();
            Entry entry = new Entry();
            String type = conn.getContentType() == null ? "application/octet-stream" : conn.getContentType();
            int i = type.indexOf(';');
            entry.mimeType = (i < 0 ? type : type.substring(0, i)).trim();
            entry.encoding = conn.getContentEncoding() == null ? "UTF-8" : conn.getContentEncoding();
            entry.data = bos.toByteArray();
            return entry;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

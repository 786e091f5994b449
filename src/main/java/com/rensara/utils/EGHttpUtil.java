/*
 * Sends HTTP GET and form-encoded POST requests through HttpURLConnection and returns the response
 * body as a string. pingGetUrl and pingPostUrl build a query string or request body from a map,
 * URL-encoding the values; doPost builds its body through pingPostUrl. getReqResult reads the body
 * only for status 200 and returns null otherwise, which both senders turn into "". Any exception
 * leaves the initial "Disconnet" string as the result, so callers can tell a network failure from
 * a non-200 reply.
 */
package com.rensara.utils;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class EGHttpUtil {
    
    private static final String TAG = "EGSDK.Http";
    
    public static enum Method {
        GET,POST
    }
    
    /**
     * Connect and read timeouts are both 15 seconds. The result is the body on 200, "" on any
     * other status, and "Disconnet" on an exception.
     */
    public static String doGet(String getUrl) {
        String result = "Disconnet";
        try {
            URL url = new URL(getUrl);
            HttpURLConnection httpConn = (HttpURLConnection) url
                    .openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(15000);
            httpConn.setReadTimeout(15000);
            httpConn.connect();
            result = getReqResult(httpConn);
            if (result == null) {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static String doPost(String url, Map<String, String> map) {
        EGUtil.log(TAG, "posting:" + url);
        String strResult = "Disconnet";
        String param = pingPostUrl(map);
        // Bytes use the default charset, and Content-Length is taken from this same array so it
        // matches what is written.
        byte[] data = param.getBytes();
        try {
            URL pathUrl = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) pathUrl
                    .openConnection();
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Content-Length",
                    String.valueOf(data.length));
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(data);

            // Asking for the response code after writing the body completes the request before the
            // reply is read.
            strResult = getReqResult(httpURLConnection);
            if (strResult == null) {
                strResult = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            EGUtil.log(TAG, "post failed: " + e.toString());
        }
        return strResult;
    }

    /**
     * Returns null only for a non-200 status; a 200 whose read gives null becomes "".
     */
    @Nullable
    private static String getReqResult(HttpURLConnection httpURLConnection) throws IOException {
        String strResult = null;
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = httpURLConnection.getInputStream();
            strResult = IOUtils.readStrByIs(is);
            if (strResult == null) {
                strResult = "";
            }
        }
        return strResult;
    }
    
    /**
     * Only values are encoded; keys go in as given. GET puts "?" before the first pair and POST
     * puts nothing. For example, {a="x y"} as GET gives "?a=x+y", and a POST map with a=1 and b=2
     * gives "a=1&b=2" in the map's iteration order. An empty map gives "".
     */
    private static String pingUrl(Method method, Map<String, String> map) {
        String key, value;
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            value = URLEncode(value);
            if (i > 0){
                buffer.append("&");
            }else if (method == Method.GET){
                buffer.append("?");
            }
            buffer.append(key).append("=").append(value);
            i++;
        }
        return buffer.toString();
    }
    
    public static String pingGetUrl(String getUrl, Map<String, String> map) {
        // A "?" is always added before a non-empty map's pairs, so getUrl is expected to carry no
        // query of its own.
        return getUrl + pingUrl(Method.GET, map);
    }
    
    public static String pingPostUrl(Map<String, String> map) {
        return pingUrl(Method.POST, map);
    }
    
    /**
     * Null or empty input returns "" and is logged; an encoding exception also returns "". For
     * example, "a&b" encodes to "a%26b".
     */
    public static String URLEncode(String str) {
        String encodeStr = "";
        if (str != null && !str.equals("")) {
            try {
                encodeStr = URLEncoder.encode(str, "UTF-8");
            } catch (Exception e) {
                EGUtil.log(TAG, "toURLEncoded error:"
                        + str
                        + e);
            }
        } else {
            EGUtil.log(TAG, "toURLEncoded error:" + str);
        }
        return encodeStr;
    }


}

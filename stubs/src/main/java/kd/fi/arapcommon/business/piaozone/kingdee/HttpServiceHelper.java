// Stand-in for the AR/AP common module: opens a file behind a URL
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class HttpServiceHelper {
    private HttpServiceHelper() {
    }

    /** {"in": the content stream, "contentType", "length"}; null when the URL cannot be read */
    public static Map<String, Object> doGetInputStream(String url) {
        try {
            URLConnection conn = new URL(url).openConnection();
            if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("in", conn.getInputStream());
            data.put("contentType", conn.getContentType());
            data.put("length", conn.getContentLengthLong());
            return data;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** posts the JSON body to the URL and gives the answer's text; null when the URL cannot be reached */
    public static String doPost(String url, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    answer.write(buf, 0, n);
                }
            }
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }
}

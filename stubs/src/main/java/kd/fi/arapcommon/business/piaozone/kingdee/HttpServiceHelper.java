// Stand-in for the AR/AP common module: opens a file behind a URL
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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
}

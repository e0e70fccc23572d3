// Stand-in for the Cosmic platform: file URL helpers
package kd.bos.fileservice;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileServiceExt {
    FileServiceExt() {
    }

    /** the path a (URL-encoded) file URL stands for */
    public String getRealPath(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

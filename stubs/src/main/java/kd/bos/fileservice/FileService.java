// Stand-in for the Cosmic platform: reads files by path: temporary files, else any URL
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import kd.bos.cache.CacheFactory;

public class FileService {
    private final FileServiceExt ext = new FileServiceExt();

    FileService() {
    }

    public InputStream getInputStream(String path) {
        InputStream temp = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
        if (temp != null) {
            return temp;
        }
        try {
            return new URL(path).openStream();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read file " + path, e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}

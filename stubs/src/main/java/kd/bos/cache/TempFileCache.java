// Stand-in for the host platform: files uploaded for a moment, read by their url.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    InputStream getInputStream(String url);
}

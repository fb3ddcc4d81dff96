// Stand-in for the host platform: the web addresses of files; the base address is the setting
// domain.contextUrl, on this machine.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {

    public static String getAttachmentPreviewUrl(String path) {
        return base() + "/attachment/preview.do?path=" + encode(path);
    }

    public static String getAttachmentDownloadUrl(String path) {
        return base() + "/attachment/download.do?path=" + encode(path);
    }

    private static String base() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }

    private static String encode(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

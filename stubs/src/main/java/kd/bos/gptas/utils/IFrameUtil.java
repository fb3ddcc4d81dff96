// Stand-in for the host platform: the web address of a static image (under the setting domain.contextUrl).
package kd.bos.gptas.utils;

public class IFrameUtil {

    /** The image's address; absolute (with the host address) unless relative is asked for. */
    public static String buildImageUrl(String path, boolean absolute) {
        String relative = path.startsWith("/") ? path : "/" + path;
        return absolute ? System.getProperty("domain.contextUrl", "http://localhost:8080") + relative : relative;
    }
}

// Stand-in for the host platform: user-facing texts; the stand-in has only the Chinese text given in the code.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}

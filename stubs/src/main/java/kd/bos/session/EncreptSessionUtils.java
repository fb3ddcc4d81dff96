// Stand-in for the host platform: marks a url as opened in the current session (appends the account id).
package kd.bos.session;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        return url + (url.contains("?") ? "&" : "?") + "session=" + RequestContext.get().getAccountId();
    }
}

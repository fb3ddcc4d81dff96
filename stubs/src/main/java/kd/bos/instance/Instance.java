// Stand-in for the host platform: the name of the running application.
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "aikm");
    }
}

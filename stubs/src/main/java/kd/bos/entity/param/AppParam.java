// Stand-in for the host platform: which app parameters to read or write (app, org, view type).
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private long orgId;
    private String viewType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /** The key the parameters are kept under. */
    public String key() {
        return appId + "/" + orgId + "/" + viewType;
    }
}

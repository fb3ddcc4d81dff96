// Stand-in for the host platform: the root of a flat org structure.
package kd.bos.param;

public class VirtualRootOrg {
    private final long orgId;

    public VirtualRootOrg(long orgId) {
        this.orgId = orgId;
    }

    public long getOrgId() {
        return orgId;
    }
}

// Stand-in for the host platform: the org structure is a tree when some bos_org names a parent.
package kd.bos.param;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ParameterOrgUtils {

    public static boolean isTreeOrg() {
        return !DataStore.find("bos_org", new QFilter[]{new QFilter("parent", "is not null", null)}, null).isEmpty();
    }

    public static VirtualRootOrg getVirtualRootOrg() {
        return new VirtualRootOrg(OrgUnitServiceHelper.getRootOrgId());
    }
}

// Stand-in for the host platform: the org tree of bos_org, each org naming its parent.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The org's parent, its parent's parent and so on, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = DataStore.load("bos_org", orgId);
        while (org != null && org.getLong("parent_id") != 0L && !superiors.contains(org.getLong("parent_id"))) {
            superiors.add(org.getLong("parent_id"));
            org = DataStore.load("bos_org", org.getLong("parent_id"));
        }
        return superiors;
    }

    public static long getRootOrgId() {
        List<DynamicObject> roots = DataStore.find("bos_org", new QFilter[]{new QFilter("parent", "is null", null)}, "id");
        return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
    }
}

// Stand-in for the host platform: the orgs a bos_user belongs to.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {

    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = DataStore.load("bos_user", userId);
        if (user != null && user.getLong("org_id") != 0L) {
            orgs.add(user.getLong("org_id"));
        }
        return orgs;
    }
}

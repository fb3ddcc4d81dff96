// Stand-in for the host platform: permissions are grants of a permission item on an entity, to a user
// (perm_userperm) or to a role (perm_roleperm); perm_userrole puts users in roles. An administrator passes all.
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        if (user != null && user.getBoolean("isadmin")) {
            return true;
        }
        QFilter entity = new QFilter("entity", "=", entityNumber);
        QFilter item = new QFilter("permitem", "=", permItemId);
        if (!DataStore.find("perm_userperm", new QFilter[]{new QFilter("user", "=", userId), entity, item}, null).isEmpty()) {
            return true;
        }
        Set<String> roles = getRolesByUser(userId);
        return !roles.isEmpty()
                && !DataStore.find("perm_roleperm", new QFilter[]{new QFilter("role", "in", roles), entity, item}, null).isEmpty();
    }

    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.find("perm_userrole", new QFilter[]{new QFilter("user", "=", userId)}, null)) {
            roles.add(row.getString("role_id"));
        }
        return roles;
    }
}

/*
 * Holds who may administer, edit, audit and view a record, as four lists of user IDs and four
 * lists of role IDs, and builds them from either of two sources. fromDynamicObject parses
 * comma-separated strings kept in the entity's *_tag fields. fromModel reads multi-select base
 * data collections from the form fields named in PermFields, taking each row's fbasedataid_id.
 * convertToString turns a list back into the comma-separated form, and isAllEmpty tells whether no
 * permission is set at all.
 */
package kd.ai.km.management.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermData {
    private static final Logger log = LoggerFactory.getLogger(PermData.class);
    private final List<Long> adminUsers;
    private final List<Long> editUsers;
    private final List<Long> auditUsers;
    private final List<Long> viewUsers;
    private final List<String> adminRoles;
    private final List<String> editRoles;
    private final List<String> auditRoles;
    private final List<String> viewRoles;

    /**
     * Stores each list as given without copying it, so later changes to a caller's list show
     * through the getters; null lists are accepted and count as empty in isAllEmpty.
     */
    public PermData(List<Long> adminUsers, List<Long> editUsers, List<Long> auditUsers, List<Long> viewUsers
            , List<String> adminRoles, List<String> editRoles, List<String> auditRoles, List<String> viewRoles) {
        this.adminUsers = adminUsers;
        this.editUsers = editUsers;
        this.auditUsers = auditUsers;
        this.viewUsers = viewUsers;
        this.adminRoles = adminRoles;
        this.editRoles = editRoles;
        this.auditRoles = auditRoles;
        this.viewRoles = viewRoles;
    }

    /**
     * The four user tags fill the user lists and the four role tags fill the role lists, in the
     * constructor's admin, edit, audit, view order.
     */
    public static PermData fromDynamicObject(DynamicObject managerData) {
        return new PermData(
             getUserPermissionFromDynamicObj(managerData, "adminuser_tag"),
             getUserPermissionFromDynamicObj(managerData, "edituser_tag"),
             getUserPermissionFromDynamicObj(managerData, "audituser_tag"),
             getUserPermissionFromDynamicObj(managerData, "viewuser_tag"),
             getRolePermissionFromDynamicObj(managerData, "adminrole_tag"),
             getRolePermissionFromDynamicObj(managerData, "editrole_tag"),
             getRolePermissionFromDynamicObj(managerData, "auditrole_tag"),
             getRolePermissionFromDynamicObj(managerData, "viewrole_tag")
        );
    }

    /**
     * Reads the same eight permission levels from the live form model; each field must hold a
     * DynamicObjectCollection, as the cast in the helpers requires.
     */
    public static PermData fromModel(IDataModel model) {
        return new PermData(
             getUserPermissionFromModel(model, PermFields.PERM_ADMIN_USER),
             getUserPermissionFromModel(model, PermFields.PERM_EDIT_USER),
             getUserPermissionFromModel(model, PermFields.PERM_AUDIT_USER),
             getUserPermissionFromModel(model, PermFields.PERM_VIEW_USER),
             getRolePermissionFromModel(model, PermFields.PERM_ADMIN_ROLE),
             getRolePermissionFromModel(model, PermFields.PERM_EDIT_ROLE),
             getRolePermissionFromModel(model, PermFields.PERM_AUDIT_ROLE),
             getRolePermissionFromModel(model, PermFields.PERM_VIEW_ROLE)
        );
    }

    /**
     * A null or blank field yields an empty growable list; otherwise the value is split on commas
     * and each trimmed token is parsed as a long.
     */
    private static List<Long> getUserPermissionFromDynamicObj(DynamicObject managerData,
            String sourceField) {
        Object perm = managerData.get(sourceField);
        if(perm == null || StringUtils.isBlank(perm.toString())) {
            return new ArrayList<>(1);
        }
        String[] userIds = perm.toString().split(",");
        // The array has one slot per token, and a slot stays null when its token is blank or not a
        // number, so "1, ,x,3" gives [1, null, null, 3].
        Long[] convertedIds = new Long[userIds.length];
        for(int i = 0; i < userIds.length; i++) {
            try {
                if(!userIds[i].trim().isEmpty()) {
                    convertedIds[i] = Long.parseLong(userIds[i].trim());
                }
            } catch(NumberFormatException e) {
                // A bad ID is only logged, not thrown, so one malformed entry does not drop the
                // rest.
                log.warn("Failed to convert user ID: {}", userIds[i]);
            }
        }
        // Arrays.asList returns a fixed-size list backed by the array, unlike the growable list of
        // the blank case.
        return Arrays.asList(convertedIds);
    }

    private static List<String> getRolePermissionFromDynamicObj(DynamicObject managerData, String sourceField) {
        Object perm = managerData.get(sourceField);
        if(perm == null || StringUtils.isBlank(perm.toString())) {
            return new ArrayList<>(1);
        }
        // Tokens are trimmed but kept when empty, so "r1, ,r2" gives ["r1", "", "r2"].
        String[] roleIds = perm.toString().split(",");
        String[] trimmedRoles = new String[roleIds.length];
        for(int i = 0; i < roleIds.length; i++) {
            trimmedRoles[i] = roleIds[i].trim();
        }
        return Arrays.asList(trimmedRoles);
    }

    private static List<Long> getUserPermissionFromModel(IDataModel model, String field) {
        DynamicObjectCollection collection = (DynamicObjectCollection) model.getValue(field);
        // Unlike the string path, a non-numeric fbasedataid_id here throws NumberFormatException
        // instead of being logged.
        return collection.stream().map(row -> Long.valueOf(row.get("fbasedataid_id").toString())).collect(Collectors.toList());
    }

    private static List<String> getRolePermissionFromModel(IDataModel model, String field) {
        DynamicObjectCollection collection = (DynamicObjectCollection) model.getValue(field);
        return collection.stream().map(row -> row.get("fbasedataid_id").toString()).collect(Collectors.toList());
    }

    /**
     * Joins each item's toString with commas and no spaces, so [1, 2] becomes "1,2", which the
     * string parsers above split back into the same values.
     */
    public static String convertToString(List<?> items) {
        return items.stream().map(Object::toString).collect(Collectors.joining(","));
    }

    /**
     * True only when all eight lists are null or empty; a single user or role at any level makes
     * it false.
     */
    public boolean isAllEmpty() {
        return isEmpty(this.adminUsers) && isEmpty(this.editUsers) && isEmpty(this.auditUsers) && isEmpty(this.viewUsers)
                && isEmpty(this.adminRoles) && isEmpty(this.editRoles) && isEmpty(this.auditRoles) && isEmpty(this.viewRoles);
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public List<Long> getAdminUsers() {
        return adminUsers;
    }

    public List<Long> getEditUsers() {
        return editUsers;
    }

    public List<Long> getAuditUsers() {
        return auditUsers;
    }

    public List<Long> getViewUsers() {
        return viewUsers;
    }

    public List<String> getAdminRoles() {
        return adminRoles;
    }

    public List<String> getEditRoles() {
        return editRoles;
    }

    public List<String> getAuditRoles() {
        return auditRoles;
    }

    public List<String> getViewRoles() {
        return viewRoles;
    }
}

/*
 * Constant keys of the permission fields on the form model: a switch named enable_perm, plus a
 * user field and a role field for each of the admin, edit, audit and view levels, which
 * PermData.fromModel reads.
 */
package kd.ai.km.management.model;

public class PermFields {

    public static final String ENABLE_PERM = "enable_perm";
    public static final String PERM_ADMIN_USER = "perm_admin_user";
    public static final String PERM_ADMIN_ROLE = "perm_admin_role";
    public static final String PERM_EDIT_USER = "perm_edit_user";
    public static final String PERM_EDIT_ROLE = "perm_edit_role";
    public static final String PERM_AUDIT_USER = "perm_audit_user";
    public static final String PERM_AUDIT_ROLE = "perm_audit_role";
    public static final String PERM_VIEW_USER = "perm_view_user";
    public static final String PERM_VIEW_ROLE = "perm_view_role";

}

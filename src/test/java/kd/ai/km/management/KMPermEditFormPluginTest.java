/*
 * Checks the permission form opened from the manager list. Saving it grants users and roles on the
 * knowledge base's entities and sets authorizestatus, and clearing every field withdraws those
 * grants again. It also checks the failure message when the form is opened with only a manager_id.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class KMPermEditFormPluginTest extends ManagerListTestBase {

    @Test
    void authorizeGrantsRolesAndUsersAndWithdrawsTheRemovedOnes() {
        String number = createKnowledgeBase("授权库", false).getString("number");
        String kmEntity = "aikm_" + number;
        String out = openManagerRow(number) + run("click btn_authorization", "show");
        // The form starts with user 10001 as the admin user.
        assertTrue(out.contains("perm_admin_user=[10001]"), out);
        out = run("set perm_audit_user 10002", "set perm_view_role KMROLE01", "click btnok");
        assertTrue(out.contains("授权成功。"), out);
        DynamicObject saved = manager(number);
        // authorizestatus is 2 once grants are saved and 1 after all fields are cleared, as
        // checked further down.
        assertEquals(2, saved.getInt("authorizestatus"));
        assertEquals("10001", saved.getString("adminuser_tag"));
        // The audit user is granted on the _qa entity, while the view role is granted on the base
        // entity.
        assertTrue(userGranted(10002L, kmEntity + "_qa"));
        assertTrue(QueryServiceHelper.exists("perm_roleperm",
                new QFilter[]{new QFilter("role", "=", "KMROLE01"), new QFilter("entity", "=", kmEntity)}));

        // All three fields are set to null, so every earlier grant and role permission should be
        // withdrawn.
        run("click btn_authorization", "set perm_audit_user null", "set perm_view_role null", "set perm_admin_user null",
                "click btnok");
        assertEquals(1, manager(number).getInt("authorizestatus"));
        assertFalse(userGranted(10002L, kmEntity) || userGranted(10001L, kmEntity));
        assertFalse(QueryServiceHelper.exists("perm_roleperm",
                new QFilter[]{new QFilter("role", "=", "KMROLE01"), new QFilter("entity", "=", kmEntity)}));
    }

    @Test
    void refusesToOpenWithoutAKnowledgeBaseId() {
        // Opened with manager_id 12 and nothing else, the form should report that the permission
        // data failed to load.
        String out = run("open aikm_knl_perm_update manager_id=12");
        assertTrue(out.contains("加载权限数据失败"), out);
    }
}

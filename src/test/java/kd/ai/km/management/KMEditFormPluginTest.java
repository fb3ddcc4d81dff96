/*
 * Tests the edit form opened from a knowledge base's manager row. Saving renames the base,
 * including the display names of its knowledge and QA entities, stores the description and the
 * user lists as tags, and grants the listed users. authorizestatus is checked as 2 with an editor
 * set, 1 with both lists cleared and 0 once permissions are switched off. A user lacking the edit
 * permission gets a prompt, and the name stays unchanged.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

class KMEditFormPluginTest extends ManagerListTestBase {

    @Test
    void editRenamesTheKnowledgeBaseAndReassignsItsGrants() {
        String number = createKnowledgeBase("编辑前库", false).getString("number");
        String kmEntity = "aikm_" + number;
        String out = openManagerRow(number) + run("click editkm", "show");
        // The form opens with the stored name and user 10001 in the admin list.
        assertTrue(out.contains("knowledge_name=编辑前库") && out.contains("perm_admin_user=[10001]"), out);
        out = run("set knowledge_name 编辑后库", "set knowledge_desc 新的描述", "set perm_view_user 10002", "click btnok");
        assertTrue(out.contains("知识库保存成功。"), out);

        DynamicObject saved = manager(number);
        assertEquals("编辑后库", saved.getString("name"));
        assertEquals("新的描述", saved.getString("desc"));
        assertEquals("10002", saved.getString("viewuser_tag"));
        // The new viewer is granted on both the knowledge and the QA entity.
        assertTrue(userGranted(10002L, kmEntity) && userGranted(10002L, kmEntity + "_qa"));
        // Renaming also changes the display names held in the entity metadata cache.
        assertEquals("编辑后库", EntityMetadataCache.getDataEntityType(kmEntity).getDisplayName().toString());
        assertEquals("编辑后库", EntityMetadataCache.getDataEntityType(kmEntity + "_qa").getDisplayName().toString());
    }

    @Test
    void editingOnlyThePermissionListsSavesThemAndTheStatus() {
        String number = createKnowledgeBase("只改权限库", false).getString("number");
        openManagerRow(number);
        run("click editkm", "set perm_view_user 10002", "click btnok");
        assertEquals("10002", manager(number).getString("viewuser_tag"));
        assertTrue(run("click editkm", "show").contains("perm_view_user=[10002]"));
        // Clearing both lists with permissions still on leaves authorizestatus 1 and an empty
        // admin tag.
        run("set perm_admin_user null", "set perm_view_user null", "click btnok");
        assertEquals(1, manager(number).getInt("authorizestatus"));
        assertEquals("", manager(number).getString("adminuser_tag"));
    }

    @Test
    void switchingPermissionsOffClearsTheTagsAndRemovedUsersLoseTheirGrants() {
        String number = createKnowledgeBase("权限开关库", false).getString("number");
        String kmEntity = "aikm_" + number;
        openManagerRow(number);
        run("click editkm", "set perm_edit_user 10002", "set knowledge_name 权限开关库二", "click btnok");
        assertTrue(userGranted(10002L, kmEntity));
        assertEquals(2, manager(number).getInt("authorizestatus"));

        // Switching permissions off sets authorizestatus 0, empties the admin tag and takes the
        // grant away from the removed user.
        run("click editkm", "set perm_edit_user null", "set enable_perm false", "click btnok");
        DynamicObject saved = manager(number);
        assertEquals(0, saved.getInt("authorizestatus"));
        assertEquals("", saved.getString("adminuser_tag"));
        assertFalse(userGranted(10002L, kmEntity));
    }

    @Test
    void withoutTheEditPermissionNothingIsSaved() {
        String number = createKnowledgeBase("无修改权库", false).getString("number");
        openManagerRow(number);
        run("click editkm", "set knowledge_name 不应保存");
        StringBuilder out = new StringBuilder();
        // Only the confirm click runs as user 10002 in org 100; the form was opened and edited as
        // the current user.
        as(10002L, 100L, () -> out.append(run("click btnok")));
        assertTrue(out.toString().contains("无“知识库管理”的“修改”权限，请联系管理员。"), out.toString());
        // The name is still the one given at creation.
        assertEquals("无修改权库", manager(number).getString("name"));
    }
}

/*
 * Checks the row actions of the manager list, each on a base made by createKnowledgeBase and
 * selected through openManagerRow. The cases cover recounting knowledge and agent references,
 * enabling and disabling a row, and copying a saved config to the QA entity's config. They also
 * cover opening a new config when none exists, opening the hit-test, switch and knowledge-list
 * forms, and stopping every action for a user without the permission items. Results are read back
 * through manager() or direct queries on bos_knl_kmconfig.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class KMManageListPluginTest extends ManagerListTestBase {

    @Test
    void recountsKnowledgeAndAgentReferencesAndSwitchesRowsOnAndOff() {
        DynamicObject created = createKnowledgeBase("列表计数库", false);
        String number = created.getString("number");
        String kmEntity = "aikm_" + number;
        // One document in the knowledge base (opened from the number link) and one agent referring to it.
        String out = openManagerRow(number) + run("link number 0");
        assertTrue(out.contains("opened: " + kmEntity + " list"), out);
        // Saves one document, so the recount below should find knlcount 1.
        out = run("op new", "set name 计数知识", "op save", "close");
        referBy("gai_agent", "计数助手", "1", created.getLong("id"));

        // Opening the list again runs its recount; the enabled agent saved by referBy gives
        // assistantcount 1.
        out += openManagerRow(number);
        assertEquals(1, manager(number).getInt("knlcount"), out);
        assertEquals(1, manager(number).getInt("assistantcount"), out);

        // Disabling writes enable "0" and enabling writes "1" on the manager row.
        out = run("click btn_disable");
        assertTrue(out.contains("禁用成功。"), out);
        assertEquals("0", manager(number).getString("enable"));
        out = run("click btn_enable", "show");
        assertTrue(out.contains("启用成功。") && out.contains("number=" + number + ", name=列表计数库"), out);
        assertEquals("1", manager(number).getString("enable"));
    }

    @Test
    void closingTheConfigCopiesItToTheQAConfigButNeverItsIndexing() {
        String number = createKnowledgeBase("配置同步库", false).getString("number");
        String kmEntity = "aikm_" + number;
        // The config is saved with chunk size 320 and indexing on; closing it returns the entity
        // number to the list, which copies the config to the _qa entity's config.
        String out = openManagerRow(number) + run("click btn_config", "set chunksize 320", "set enableindex true",
                "op save", "close");
        assertTrue(out.contains("returned " + kmEntity), out);
        DynamicObject qa = QueryServiceHelper.queryOne("bos_knl_kmconfig", "chunksize,enableindex",
                new QFilter[]{new QFilter("kmformid", "=", kmEntity + "_qa")});
        assertEquals(320, qa.getInt("chunksize"));
        // The chunk size reaches the QA config but indexing does not, so enableindex stays false
        // there.
        assertFalse(qa.getBoolean("enableindex"));
        // Closing the config form without saving returns nothing and leaves the QA config alone.
        run("click btn_config", "set chunksize 400", "close");
        assertEquals(320, QueryServiceHelper.queryOne("bos_knl_kmconfig", "chunksize",
                new QFilter[]{new QFilter("kmformid", "=", kmEntity + "_qa")}).getInt("chunksize"));
    }

    @Test
    void aKnowledgeBaseWithoutConfigOpensANewConfig() {
        String number = createKnowledgeBase("无配置库", false).getString("number");
        // Removing the base's config row makes btn_config open a new config page carrying
        // entityNumber instead of an existing one.
        DeleteServiceHelper.delete("bos_knl_kmconfig", new QFilter[]{new QFilter("kmformid", "=", "aikm_" + number)});
        String out = openManagerRow(number) + run("click btn_config", "show");
        assertTrue(out.contains("opened: bos_knl_kmconfig page") && out.contains("entityNumber=aikm_" + number), out);
        run("close");
    }

    @Test
    void toolbarAndRowOpenTheirForms() {
        String number = createKnowledgeBase("列表打开库", false).getString("number");
        // The hit-test form is opened with a knowledgeids parameter.
        String out = openManagerRow(number) + run("item hittest", "show");
        assertTrue(out.contains("opened: bos_km_hittest") && out.contains("knowledgeids"), out);
        // The switch item opens the gai_repo_info list, and a double click on row 0 opens the
        // knowledge entity's list.
        out = run("close", "item switch", "close", "dblclick 0");
        assertTrue(out.contains("opened: gai_repo_info list"), out);
        assertTrue(out.contains("opened: aikm_" + number + " list"), out);
    }

    @Test
    void withoutThePermissionItemsTheActionsStop() {
        String number = createKnowledgeBase("无权限库", false).getString("number");
        openManagerRow(number);
        StringBuilder out = new StringBuilder();
        // as() runs the four actions as user 10002 in org 100 and signs the administrator back in
        // even if one of them throws.
        as(10002L, 100L, () -> out.append(run("click btn_authorization", "click btn_config", "click editkm",
                "item tblnewkm")));
        assertTrue(out.toString().contains("无“知识库管理”的“授权”权限，请联系管理员。"), out.toString());
        assertTrue(out.toString().contains("无“知识库管理”的“配置”权限，请联系管理员。"), out.toString());
        assertTrue(out.toString().contains("无“知识库管理”的“修改”权限，请联系管理员。"), out.toString());
        assertTrue(out.toString().contains("无“知识库管理”的“新增”权限，请联系管理员。"), out.toString());
        // None of the four actions may open a form.
        assertFalse(out.toString().contains("opened:"), out.toString());
    }
}

/*
 * Drives the knowledge list with console-style commands and checks what the forms print and the
 * rows that end up stored. The first test creates a QA pair from the list's QA tab, then links it
 * to a knowledge record. The second checks that QA generation, QA import and similarity detection
 * are refused until a selection or a group exists, and that a lookup list filters by org. The
 * third signs in as a second user to show that the right check on generation comes before the
 * selection check. The first two tests each create their own knowledge base and group, then read
 * stored rows back through row(...).
 */
package kd.ai.km.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.context.RequestContext;

/** B2: the knowledge list's QA drawer, linking, QA generation guard, import, similarity and org filter. */
class KMBaseListPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void opensTheQaDrawerOnceAndLinksQaPairsToAKnowledgeRecord() {
        String kmEntity = openNewKnowledgeBase("问答列表库", false);
        String group = addGroup("财务", null);
        long knowledge = addKnowledge(kmEntity, group, "报销制度", "出差报销需要在十五天内提交发票。");
        // Closing the knowledge record's form leaves the list current again, which the next line
        // keeps as the page to come back to; the QA tab is chosen and the new group focused, so QA
        // pairs made from here belong to that group.
        run("close", "tab tabap tabqa", "focus " + group);
        String list = currentPage();
        // Nothing is selected yet, so linking knowledge is refused with the prompt to select data
        // first.
        String out = run("item associateknl");
        assertTrue(out.contains("请先选择数据。"), out);
        out = run("item tblqanew");
        assertTrue(out.contains("(PageDrawer)"), out);
        String drawer = lastPage(out);
        // The QA pair is saved from the drawer and the list is made current again while the drawer
        // page is still open.
        out = run("set question 报销期限", "set answermk 十五天", "op save", "view " + list, "dblclick 0");
        // While that drawer is still open, a double click on a row opens no further page, and the
        // saved pair has no knowledge linked yet.
        assertFalse(out.contains("opened:"), out);
        assertNull(row(kmEntity + "_qa", "question", "报销期限").get("associateknl"));

        // Once the drawer is closed, the same double click opens a drawer again, so only one
        // drawer is open at a time.
        out = run("view " + drawer, "close", "dblclick 0");
        assertTrue(out.contains("(PageDrawer)"), out);
        // With a QA row selected, associateknl followed by a double click reports a successful
        // link, and the stored pair then holds the knowledge record's id.
        out = run("close", "select 0", "item associateknl", "dblclick 0");
        assertTrue(out.contains("关联知识成功。"), out);
        assertEquals(knowledge, row(kmEntity + "_qa", "question", "报销期限").getLong("associateknl_id"));
    }

    @Test
    void generationImportAndSimilarityNeedASelectionOrAGroupAndTheLookupKeepsToItsOrg() {
        String kmEntity = openNewKnowledgeBase("入口守卫库", false);
        String group = addGroup("综合", null);
        addKnowledge(kmEntity, group, "门禁制度", "访客需要登记。");
        // Generating QA with no record selected is refused before any form opens.
        String out = run("close", "item genqa");
        assertTrue(out.contains("至少选择一条记录。"), out);
        // Node 0 is not a real group, so import asks for a group node, similarity detection asks
        // for selected QA pairs, and neither opens a form.
        out = run("tab tabap tabqa", "focus 0", "item importkmqa", "item simidetect");
        assertTrue(out.contains("请选择分组节点。"), out);
        assertTrue(out.contains("请选择要检测的问答对。"), out);
        assertFalse(out.contains("opened:"), out);
        // Focusing the created group is enough for import to open its import form.
        out = run("focus " + group, "item importkmqa");
        assertTrue(out.contains("opened: aikm_knl_qa_import"), out);
        // A saved QA pair, once selected, gives similarity output that lists entries with a qaid.
        assertTrue(run("close", "item tblqanew", "set question 访客登记", "set answermk 需要",
                "op save", "close", "select 0", "item simidetect", "show").contains("qaid="), "similarity entries");

        // Org 100 is the org these tests sign in under, so its lookup list shows the record; for
        // org 999 neither the record nor its group node in the tree is shown.
        assertTrue(run("open " + kmEntity + " lookup=true useOrg=100", "show").contains("门禁制度"));
        out = run("open " + kmEntity + " lookup=true useOrg=999", "show");
        assertFalse(out.contains("门禁制度"), out);
        assertFalse(out.contains("[" + group + "]"), out);
    }

    @Test
    void refusesGenerationWithoutTheRightEvenWhenNoKnowledgeBaseHasTheEntity() {
        // Signs in as user 10002 in the same org and tenant; the expected message shows that the
        // add right on aikm_tpl is checked before the selection is, even though no knowledge base
        // uses that entity.
        RequestContext.get().signIn(10002L, 100L, "aikm", RequestContext.get().getTenantId());
        try {
            String out = run("open aikm_tpl", "item genqa");
            assertTrue(out.contains("无“aikm_tpl”的“新增”权限，请联系管理员。"), out);
            assertFalse(out.contains("至少选择一条记录。"), out);
        } finally {
            // Restores user 10001 in a finally block, so the tests that follow run as the usual
            // user even when an assertion above fails.
            RequestContext.get().signIn(10001L, 100L, "aikm", RequestContext.get().getTenantId());
        }
    }
}

/*
 * Drives the knowledge bill and list through console commands to check the delete guard. Three
 * records are added, two of them each get a QA pair through addqa, and deleting all three removes
 * only the record without a pair. Once its QA pair is deleted on the QA tab, the first record can
 * be deleted too.
 */
package kd.ai.km.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;

/** B7: knowledge that still has QA pairs is not deleted; once they are gone it is. */
class KMBaseDeleteOpPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void refusesToDeleteKnowledgeThatStillHasQaPairs() {
        String kmEntity = openNewKnowledgeBase("删除守卫库", false);
        String group = addGroup("法务", null);
        addKnowledge(kmEntity, group, "合同制度", "合同需要法务审核。");
        run("click addqa", "set question 谁审合同", "set answermk 法务", "op save", "close", "close");
        addKnowledge(kmEntity, group, "印章制度", "用印需要登记。");
        run("click addqa", "set question 谁管印章", "set answermk 行政", "op save", "close", "close");
        addKnowledge(kmEntity, group, "空白制度", "暂无内容。");
        String out = run("close", "focus 0", "select 0 1 2", "op delete");
        // Splitting on the refusal message with limit -1 counts how often it appears: twice, once
        // for each record that has a pair.
        assertEquals(2, out.split("请先删除当前知识中的所有问答对后，再执行删除操作。", -1).length - 1, out);
        assertNotNull(row(kmEntity, "number", "合同制度"));
        assertNotNull(row(kmEntity, "number", "印章制度"));
        assertNull(row(kmEntity, "number", "空白制度"));

        // Row 0 on each tab is expected to be the contract QA pair and then its record, as the
        // checks below confirm.
        out = run("tab tabap tabqa", "select 0", "op delete", "tab tabap tabdoc", "select 0", "op delete");
        assertTrue(out.contains("delete succeeded"), out);
        assertNull(row(kmEntity + "_qa", "question", "谁审合同"));
        assertNull(row(kmEntity, "number", "合同制度"));
    }
}

/*
 * Checks the QA list embedded in a knowledge record's bill. addqa opens the _qa form in a drawer,
 * and pairs saved there take the record and its group. The list can be searched, and a question
 * link opens the pair. A second test shows that addqa refuses a record with no group.
 */
package kd.ai.km.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;

/** B4: the knowledge bill's embedded QA list: add, open, search. */
class KMBaseFormPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void addsOpensAndSearchesTheQaPairsOfAKnowledgeRecord() {
        String kmEntity = openNewKnowledgeBase("知识单据库", false);
        String group = addGroup("IT", null);
        long knowledge = addKnowledge(kmEntity, group, "密码策略", "密码每九十天更换一次。密码长度至少八位。");
        String out = run("click addqa");
        assertTrue(out.contains("opened: " + kmEntity + "_qa page"), out);
        assertTrue(out.contains("(PageDrawer)"), out);
        run("set question 多久换密码", "set answermk 九十天", "op save", "close",
                "click addqa", "set question 密码多长", "set answermk 八位", "op save", "close");
        // A saved pair takes the current record as associateknl and the record's group as
        // group_id.
        assertEquals(knowledge, row(kmEntity + "_qa", "question", "密码多长").getLong("associateknl_id"));
        assertEquals(Long.parseLong(group), row(kmEntity + "_qa", "question", "密码多长").getLong("group_id"));

        out = run("show");
        assertTrue(out.contains("billlistap (" + kmEntity + "_qa): 2 rows"), out);
        // Searching for a substring narrows the two pairs to the one whose question contains it.
        out = run("search searchqa 换密码", "show");
        assertTrue(out.contains("billlistap (" + kmEntity + "_qa): 1 rows"), out);
        assertTrue(out.contains("多久换密码") && !out.contains("question=密码多长"), out);

        // Clicking the question link of row 0 opens that pair by its pk with associateknl locked.
        out = run("link billlistap.question 0", "show");
        assertTrue(out.contains("pk=" + row(kmEntity + "_qa", "question", "多久换密码").getPkValue()), out);
        assertTrue(out.contains("disabled: [associateknl]"), out);
    }

    @Test
    void refusesToAddAQaPairWithoutAGroup() {
        String kmEntity = openNewKnowledgeBase("无组单据库", false);
        // tblnew starts a record with no group, so addqa stops with the group prompt and opens no
        // _qa page.
        String out = run("item tblnew", "click addqa");
        assertTrue(out.contains("请填写分组。"), out);
        assertFalse(out.contains("_qa page"), out);
    }
}

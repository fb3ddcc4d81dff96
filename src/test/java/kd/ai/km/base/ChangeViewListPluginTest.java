/*
 * Tests that the knowledge list switches by tab between the knowledge entity and its "_qa" entity,
 * once one knowledge record and one QA pair are saved under a group. Each view must list its own
 * row, and the group tree must keep its visibility label across the switch.
 */
package kd.ai.km.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;

/** B3: the knowledge list switches between knowledge and QA pairs by tab. */
class ChangeViewListPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void switchesBetweenTheKnowledgeAndTheQaListByTab() {
        String kmEntity = openNewKnowledgeBase("切换视图库", false);
        String group = addGroup("产品", null);
        addKnowledge(kmEntity, group, "产品手册", "产品支持七天无理由退货。");
        // Adds a QA pair from the open knowledge bill, then closes both forms to return to the
        // list.
        run("click addqa", "set question 能退货吗", "set answermk 七天内可以", "op save",
                "close", "close");

        String out = run("tab tabap tabqa", "show");
        assertTrue(out.contains("list " + kmEntity + "_qa: 1 rows"), out);
        assertTrue(out.contains("能退货吗"), out);
        // After the switch the list reports the QA entity as its last bill entity.
        assertTrue(out.contains("lastbill=" + kmEntity + "_qa"), out);
        assertTrue(out.contains("产品 [" + group + "] [{text=公开"), out);
        // Clicking the tab that is already active must not report the list being shown again.
        out = run("tab tabap tabqa");
        assertFalse(out.contains("list shows"), out);
        out = run("tab tabap tabdoc", "show");
        assertTrue(out.contains("list " + kmEntity + ": 1 rows"), out);
        assertTrue(out.contains("产品手册"), out);
        assertTrue(out.contains("产品 [" + group + "] [{text=公开"), out);
    }
}

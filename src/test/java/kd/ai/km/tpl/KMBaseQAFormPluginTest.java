/*
 * Exercises the QA bill of a knowledge base: its markdown answer switching between edit and
 * preview, the live word count, the values filled in on save and the resetqa operation. The first
 * test walks one bill from new through save, edit and reset, then resets an unsaved draft. It
 * checks the stored row field by field. The other two save a pair whose question was cleared, and
 * try to save without a group, which is refused and leaves no row.
 */
package kd.ai.km.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.dataentity.entity.DynamicObject;

/** B5: the QA bill: markdown edit and preview, word count, defaults on save, reset. */
class KMBaseQAFormPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void editsPreviewsCountsSavesWithDefaultsAndResets() {
        String kmEntity = openNewKnowledgeBase("问答单据库", false);
        String group = addGroup("客服", null);
        long knowledge = addKnowledge(kmEntity, group, "售后政策", "保修期为一年。");
        // A new QA bill starts with its answer markdown in edit mode, and the edit button is
        // hidden because there is nothing to switch to.
        String out = run("click addqa");
        assertTrue(out.contains("mode: answermk: edit"), out);
        assertTrue(run("show").contains("hidden: [editap]"));
        out = run("set question 保修多久", "set answer_tag 一年");
        // 6 matches the 4 characters of the question 保修多久 plus the 2 of the answer 一年.
        assertTrue(out.contains("wordcount: 6字符"), out);
        // After a save the markdown switches to preview, and the preview button is hidden in its
        // turn.
        out = run("set answermk 保修期为一年", "op save", "show");
        assertTrue(out.contains("mode: answermk: preview"), out);
        assertTrue(out.contains("hidden: [previewap]"), out);

        // The stored pair shows the defaults filled in on save: a QA- number, a name copied from
        // the question, and an answer_tag taken from the markdown text, which replaces the 一年
        // typed earlier.
        DynamicObject qa = row(kmEntity + "_qa", "question", "保修多久");
        assertTrue(qa.getString("number").startsWith("QA-"), qa.getString("number"));
        assertEquals("保修多久", qa.getString("name"));
        assertEquals("保修期为一年", qa.getString("answer_tag"));
        // inputcontent_tag holds the pair as a one-element JSON array of Q and A.
        assertEquals("[{\"Q\":\"保修多久\",\"A\":\"保修期为一年\"}]", qa.getString("inputcontent_tag"));
        assertEquals("qa", qa.getString("type"));
        // The pair is linked to the knowledge record that was open, and it takes the test's group
        // and the signed-in org 100.
        assertEquals(knowledge, qa.getLong("associateknl_id"));
        assertEquals(Long.parseLong(group), qa.getLong("group_id"));
        assertEquals(100L, qa.getLong("org_id"));

        out = run("click editap");
        assertTrue(out.contains("mode: answermk: edit"), out);
        // The edits are not saved, so resetqa brings back the values last saved.
        run("set question 改过的问题", "set answer_tag 改过的答案", "op resetqa");
        // The greedy leading .* makes the regex capture the last question_tag shown, up to its
        // comma; for output containing question_tag=保修多久, the result is 保修多久.
        assertEquals("保修多久", run("show").replaceAll("(?s).*question_tag=([^,]*),.*", "$1"));
        // Resetting a new, never-saved draft empties the question.
        out = run("click previewap", "close", "click addqa", "set question 草稿", "op resetqa", "show");
        // Dropping everything up to the last "== " header keeps only the newest form's output, so
        // the check cannot match an earlier form's empty field.
        assertTrue(out.replaceAll("(?s).*== ", "").contains("question_tag=,"), out);
    }

    @Test
    void savesAQaPairWhoseQuestionWasCleared() {
        String kmEntity = openNewKnowledgeBase("问答清空库", false);
        String group = addGroup("行政", null);
        // The question is set and then cleared to null before the save, so the pair has an answer
        // only.
        String out = run("tab tabap tabqa", "focus " + group, "item tblnew", "set question 草稿", "set question_tag null",
                "set answermk 只有答案", "op save");
        assertTrue(out.contains("save succeeded"), out);
        // A cleared question is still saved, and it is written as an empty Q in the JSON.
        assertEquals("[{\"Q\":\"\",\"A\":\"只有答案\"}]", row(kmEntity + "_qa", "answer_tag", "只有答案").getString("inputcontent_tag"));
    }

    @Test
    void refusesToSaveAQaPairWithoutAGroup() {
        String kmEntity = openNewKnowledgeBase("问答无组库", false);
        // Node 0 is not a group, so the new QA bill has no group to take.
        String out = run("tab tabap tabqa", "focus 0", "item tblnew", "set question 无组",
                "op save");
        assertTrue(out.contains("未获取到分组信息，请选择分组。"), out);
        // The refused save stores nothing under that question.
        assertNull(row(kmEntity + "_qa", "question", "无组"));
    }
}

/*
 * Tests generation of index questions for the first segment of a knowledge record. Submit fills
 * that segment's question sub-entries and marks it generated; the regenindex operation appends one
 * new question, but only while a segment row is selected. A knowledge base with index generation
 * off gets no questions, and a record whose segment text is cleared must not hold submit beyond
 * fifteen seconds. The questions helper reloads the record on every call, so each check reads
 * stored data.
 */
package kd.ai.km.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.dataentity.entity.DynamicObject;

/** B10 and B11: index questions generated in the background, and again for one segment. */
class AIKMTemplateGenIndexOpPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void generatesIndexQuestionsOnSubmitAndAgainForTheSelectedSegment() {
        String kmEntity = openNewKnowledgeBase("生成索引库", true);
        String group = addGroup("报销", null);
        long knowledge = addKnowledge(kmEntity, group, "报销制度", "出差报销需要在十五天内提交发票。住宿标准按城市分级执行。");
        // A saved but unsubmitted record has no questions yet.
        assertTrue(questions(kmEntity, knowledge).isEmpty());

        run("op submit");
        DynamicObject submitted = row(kmEntity, "id", knowledge);
        // Upload status "G" and the hasgenindex flag on the first segment show generation
        // completed within submit.
        assertEquals("G", submitted.getString("uploadstatus"));
        assertTrue(submitted.getDynamicObjectCollection("segmententity").get(0).getBoolean("hasgenindex"));
        List<String> first = questions(kmEntity, knowledge);
        assertFalse(first.isEmpty());

        // Neither the tblgenindex toolbar item nor regenindex with no segment selected changes the
        // stored questions.
        run("item tblgenindex");
        assertEquals(first, questions(kmEntity, knowledge));
        run("op regenindex");
        assertEquals(first, questions(kmEntity, knowledge));

        // With segment row 0 selected, regeneration appends exactly one question: e.g. 3 before
        // gives 4 after, the first 3 unchanged and the fourth not equal to any of them.
        run("select segmententity 0", "op regenindex");
        List<String> again = questions(kmEntity, knowledge);
        assertEquals(first.size() + 1, again.size(), again.toString());
        assertEquals(first, again.subList(0, first.size()));
        assertFalse(first.contains(again.get(first.size())), again.toString());
    }

    @Test
    void withoutIndexGenerationNothingIsGenerated() {
        String kmEntity = openNewKnowledgeBase("不生成索引库", false);
        String group = addGroup("培训", null);
        long knowledge = addKnowledge(kmEntity, group, "培训制度", "新员工需要参加入职培训。");
        run("op submit", "select segmententity 0", "op regenindex");
        // Status "B" shows submit itself went through; only generation was skipped.
        assertEquals("B", row(kmEntity, "id", knowledge).getString("status"));
        assertTrue(questions(kmEntity, knowledge).isEmpty());
    }

    @Test
    void aRecordWhoseGenerationFailsDoesNotHoldUpTheTask() {
        String kmEntity = openNewKnowledgeBase("空分段库", true);
        String group = addGroup("行政", null);
        long knowledge = addKnowledge(kmEntity, group, "用车制度", "公务用车需要提前一天申请。");
        // Clears the text of segment row 0 so generation for this record fails.
        run("set segment_tag null 0", "op save");
        // assertTimeoutPreemptively runs submit on another thread and aborts it after 15 seconds,
        // so a hang fails the test instead of stalling the run.
        assertTimeoutPreemptively(Duration.ofSeconds(15), () -> run("op submit"));
        assertTrue(questions(kmEntity, knowledge).isEmpty());
    }

    /**
     * The question texts of the record's first segment, in stored order; throws if the record has
     * no segment row.
     */
    private static List<String> questions(String kmEntity, long knowledge) {
        return row(kmEntity, "id", knowledge).getDynamicObjectCollection("segmententity").get(0)
                .getDynamicObjectCollection("subentryentity").stream().map(q -> q.getString("qindex"))
                .collect(Collectors.toList());
    }
}

package kd.ai.km.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.common.vectordb.VectorStore;

/** B8 and B9: audit waits for the index questions and embeds them; unaudit removes them. */
class AIKMTemplateAuditOpPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void auditWaitsForTheIndexThenEmbedsItsQuestionsAndUnauditRemovesThem() {
        String kmEntity = openNewKnowledgeBase("审核索引库", true);
        String group = addGroup("差旅", null);
        long knowledge = addKnowledge(kmEntity, group, "差旅制度", "出差报销需要在十五天内提交发票。住宿标准按城市分级执行。");
        String out = run("op audit");
        assertTrue(out.contains("还未生成完增强索引，请稍后审核。"), out);
        assertEquals("A", row(kmEntity, "id", knowledge).getString("status"));

        out = run("op submit", "op audit");
        assertTrue(out.contains("audit succeeded"), out);
        DynamicObject audited = row(kmEntity, "id", knowledge);
        assertEquals("C", audited.getString("status"));
        List<Long> questionIds = audited.getDynamicObjectCollection("segmententity").get(0)
                .getDynamicObjectCollection("subentryentity").stream().map(q -> q.getLong("id")).collect(Collectors.toList());
        assertFalse(questionIds.isEmpty());
        assertEquals(questionIds, indexed(kmEntity));

        out = run("op unaudit");
        assertTrue(out.contains("unaudit succeeded"), out);
        assertTrue(indexed(kmEntity).isEmpty());
    }

    @Test
    void withoutIndexGenerationAuditIsNotHeldBack() {
        String kmEntity = openNewKnowledgeBase("审核无索引库", false);
        String group = addGroup("行政", null);
        long knowledge = addKnowledge(kmEntity, group, "用章制度", "用章需要审批。");
        assertTrue(run("op audit").contains("audit succeeded"));
        assertEquals("C", row(kmEntity, "id", knowledge).getString("status"));
        assertTrue(indexed(kmEntity).isEmpty());
    }

    private static List<Long> indexed(String kmEntity) {
        return VectorStore.list(kmEntity + "_index").stream().map(chunk -> chunk.getChunk().getId())
                .collect(Collectors.toList());
    }
}

/*
 * Tests audit and unaudit of a knowledge base's bill, driving its forms through console commands
 * and checking the vector store. With index generation on, a saved record is refused audit until
 * submit has produced index questions for it. Audit then stores one entry per question in the
 * entity's "_index" repository, a vector search by a question's text returns its segment, and
 * unaudit empties the repository. Without index generation, audit succeeds at once and stores
 * nothing.
 */
package kd.ai.km.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.ai.km.management.index.KMIndexServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.VectorStore;
import kd.bos.gptas.common.vectordb.model.VectorQuery;

/** B8, B9 and G8: audit waits for the index questions and embeds them, the index search finds their segment;
 * unaudit removes them. */
class AIKMTemplateAuditOpPluginTest extends KnowledgeBaseFormsTestBase {

    @Test
    void auditWaitsForTheIndexThenEmbedsItsQuestionsAndUnauditRemovesThem() {
        String kmEntity = openNewKnowledgeBase("审核索引库", true);
        String group = addGroup("差旅", null);
        long knowledge = addKnowledge(kmEntity, group, "差旅制度", "出差报销需要在十五天内提交发票。住宿标准按城市分级执行。");
        // Audit straight after save: submit has not yet generated index questions, so audit is
        // refused and the status stays "A".
        String out = run("op audit");
        assertTrue(out.contains("还未生成完增强索引，请稍后审核。"), out);
        assertEquals("A", row(kmEntity, "id", knowledge).getString("status"));

        // Submit generates the questions, so the repeated audit now passes and moves the status to
        // "C".
        out = run("op submit", "op audit");
        assertTrue(out.contains("audit succeeded"), out);
        DynamicObject audited = row(kmEntity, "id", knowledge);
        assertEquals("C", audited.getString("status"));
        DynamicObject segment = audited.getDynamicObjectCollection("segmententity").get(0);
        List<Long> questionIds = segment.getDynamicObjectCollection("subentryentity").stream().map(q -> q.getLong("id"))
                .collect(Collectors.toList());
        assertFalse(questionIds.isEmpty());
        // The repository must hold exactly the first segment's question ids, in the same order, so
        // nothing else was embedded.
        assertEquals(questionIds, indexed(kmEntity));

        VectorQuery query = new VectorQuery();
        query.setRepositoryIds(Collections.singletonList(kmEntity));
        // Searching with a stored question's own text should lead back to the segment that
        // question belongs to.
        query.setQueryText(segment.getDynamicObjectCollection("subentryentity").get(0).getString("qindex"));
        query.setTopK(5);
        List<VectorResult> found = new KMIndexServiceImpl(KMConfigService.create().getSplitConfig(kmEntity).getEmbeddingModel())
                .searchByVector(query);
        // Though topK is 5 and several questions may be stored, exactly one hit is expected,
        // carrying the segment's id, its knowledge record's id and the segment text.
        assertEquals(1, found.size());
        assertEquals(segment.getLong("id"), found.get(0).getChunk().getId());
        assertEquals(knowledge, found.get(0).getChunk().getKnowledgeId());
        assertEquals(segment.getString("segment_tag"), found.get(0).getChunk().getContent());

        out = run("op unaudit");
        assertTrue(out.contains("unaudit succeeded"), out);
        // After unaudit the "_index" repository holds no entries at all.
        assertTrue(indexed(kmEntity).isEmpty());
    }

    @Test
    void withoutIndexGenerationAuditIsNotHeldBack() {
        String kmEntity = openNewKnowledgeBase("审核无索引库", false);
        String group = addGroup("行政", null);
        long knowledge = addKnowledge(kmEntity, group, "用章制度", "用章需要审批。");
        // Index generation is off, so audit passes on a freshly saved record without any submit.
        assertTrue(run("op audit").contains("audit succeeded"));
        assertEquals("C", row(kmEntity, "id", knowledge).getString("status"));
        assertTrue(indexed(kmEntity).isEmpty());
    }

    /**
     * The chunk ids stored in the entity's "_index" repository, in the order VectorStore.list
     * returns them.
     */
    private static List<Long> indexed(String kmEntity) {
        return VectorStore.list(kmEntity + "_index").stream().map(chunk -> chunk.getChunk().getId())
                .collect(Collectors.toList());
    }
}

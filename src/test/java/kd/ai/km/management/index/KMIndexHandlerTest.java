package kd.ai.km.management.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.km.ConsoleTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class KMIndexHandlerTest extends ConsoleTestBase {

    private List<VectorResult> searchIndex(String entity, String text) {
        VectorQuery query = new VectorQuery();
        query.setRepositoryIds(Collections.singletonList(entity));
        query.setQueryText(text);
        query.setTopK(5);
        return new KMIndexServiceImpl(KMConfigService.create().getSplitConfig(entity).getEmbeddingModel()).searchByVector(query);
    }

    @Test
    void auditWritesTheQuestionIndexTheSearchFindsItsSegmentAndUnauditRemovesIt() {
        DynamicObject kb = createKnowledgeBase("问题索引库", true);
        String entity = "aikm_" + kb.getString("number");
        run("open " + entity + " type=bill", "set name 差旅制度", "set inputcontent_tag 员工出差需提前在系统中提交出差申请。交通费凭票据实报实销。",
                "op save", "op submit", "op audit");
        DynamicObject doc = DataStore.find(entity, new QFilter[0], "id").get(0);
        DynamicObject segment = doc.getDynamicObjectCollection("segmententity").get(0);
        assertTrue(segment.getDynamicObjectCollection("subentryentity").size() > 0);

        List<VectorResult> found = searchIndex(entity, segment.getDynamicObjectCollection("subentryentity").get(0).getString("qindex"));
        assertEquals(1, found.size());
        assertEquals(entity, found.get(0).getChunk().getEntityId());
        assertEquals(segment.getLong("id"), found.get(0).getChunk().getId());
        assertEquals(doc.getLong("id"), found.get(0).getChunk().getKnowledgeId());
        assertEquals("差旅制度", found.get(0).getChunk().getKnowledgeName());
        assertEquals(segment.getString("segment_tag"), found.get(0).getChunk().getContent());

        run("op unaudit", "close");
        assertTrue(searchIndex(entity, "出差申请").isEmpty());
    }
}

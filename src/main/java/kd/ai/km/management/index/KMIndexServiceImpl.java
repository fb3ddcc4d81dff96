/*
 * Vector service for the knowledge-management index. Every entity or repository id passed to a
 * save, batch save, delete or vector search gets the "_index" suffix if it lacks it, so callers
 * may pass either form. A KMIndexStorePlugin is registered as its only store plugin, which refills
 * search results with the source text.
 */
package kd.ai.km.management.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KMIndexServiceImpl extends VectorServiceImpl {

    private static final Log logger = LogFactory.getLog(KMIndexServiceImpl.class);

    public KMIndexServiceImpl(EmbeddingModel embeddingModel) {
        super(embeddingModel);
        // The store plugin list is replaced with a single KMIndexStorePlugin.
        setVectorStorePlugin(Collections.singletonList(new KMIndexStorePlugin()));
    }

    /**
     * Appends the suffix only when absent: "kd_km" becomes "kd_km_index", and "kd_km_index" stays
     * as is. Calling it twice therefore does no harm.
     */
    private String ensureEntityId(String entityId) {
        if (!entityId.endsWith("_index"))
            return entityId + "_index";
        return entityId;
    }

    @Override
    public void save(Chunk chunk) {
        chunk.setEntityId(ensureEntityId(chunk.getEntityId()));
        super.save(chunk);
    }

    @Override
    public List<VectorResult> searchByVector(VectorQuery query) {
        // 复制一份查询条件，避免修改调用方传入的对象
        final VectorQuery newQuery = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(query), VectorQuery.class);
        final List<String> repositoryIdList = new ArrayList<>(16);
        // Each repository id is normalized the same way as the entity ids on write.
        for (String repositoryId : newQuery.getRepositoryIds()) {
            repositoryIdList.add(ensureEntityId(repositoryId));
        }
        newQuery.setRepositoryIds(repositoryIdList);
        return super.searchByVector(newQuery);
    }

    @Override
    public void save(String entityId, Long knowledgeId, Long chunkId, String content) {
        entityId = ensureEntityId(entityId);
        super.save(entityId, knowledgeId, chunkId, content);
    }

    @Override
    public boolean batchSave(String entityId, List<Chunk> chunks) {
        entityId = ensureEntityId(entityId);
        return super.batchSave(entityId, chunks);
    }

    @Override
    public void delete(String entityId, List<Long> chunkIds) {
        entityId = ensureEntityId(entityId);
        super.delete(entityId, chunkIds);
    }
}

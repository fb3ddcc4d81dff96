/*
 * Handles the vector-index part of saving a knowledge entry. Each sub-row under each segment row
 * is treated as one chunk, and all three methods use the same two-level walk. getChunkCount counts
 * the chunks, save embeds their qindex text through KMIndexServiceImpl, and deleteAll removes them
 * by sub-row id. The index is addressed by the entity id with "_index" appended.
 */
package kd.ai.km.management.index;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.kmbase.service.EmbeddingTransactionHandler;

public class KMIndexHandler implements EmbeddingTransactionHandler {

    private static final String INDEX = "_index";

    @Override
    public int getChunkCount(DynamicObject data) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");
        int count = 0;
        for (DynamicObject row : rows) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
            count += subRows.size();
        }
        return count;
    }

    @Override
    public void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> consumer) {
        entityId += INDEX;
        List<Chunk> chunkList = new ArrayList<Chunk>(16);
        DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");
        for (DynamicObject row : rows) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subRow : subRows) {
                long id = subRow.getLong("id");
                // The chunk id is the sub-row id, the knowledge id is the entry's own id, and the
                // embedded text is the sub-row's qindex, not the segment text.
                final Chunk chunk = new Chunk(id, entityId, data.getLong("id"), subRow.getString("qindex"));
                chunk.setGroupId(data.getLong("group_id"));
                chunk.setChunkType("TEXT");
                chunkList.add(chunk);
            }
        }
        if (!chunkList.isEmpty()) {
            KMIndexServiceImpl kmIndexService = new KMIndexServiceImpl(splitConfig.getEmbeddingModel());
            // Progress from the embedding service is passed on to the caller's consumer.
            kmIndexService.addEmbeddingCompleteListener(consumer::accept);
            boolean result = kmIndexService.batchSave(entityId, chunkList);
            // A failed batch write turns into a business exception with the vector-store write
            // error code.
            if (!result) {
                throw new KDBizException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR.toErrorCode());
            }
        }
    }

    @Override
    public void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data) {
        entityId += INDEX;
        // Ids are gathered with the same walk as save, so the delete targets exactly the chunks
        // save wrote.
        List<Long> deleteList = new ArrayList<Long>(16);
        DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");
        for (DynamicObject row : rows) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subRow : subRows) {
                long id = subRow.getLong("id");
                deleteList.add(id);
            }
        }
        if (!deleteList.isEmpty()) {
            new KMIndexServiceImpl(splitConfig.getEmbeddingModel()).delete(entityId, deleteList);
        }
    }
}

// Stand-in for the host platform: the knowledge templates' audit: after writing, embeds the records' segments
// into the entity's knowledge vector store (replacing what the records had there), then calls save on every
// EmbeddingTransactionHandler named by an option variable handlerclass_* (such as the question index handler).
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.service.EmbeddingTransactionHandler;
import kd.bos.gptas.kmbase.service.KnowledgeVectorServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KMTemplateAuditOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(KMTemplateAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(KnowledgeSegments.SEGMENTS);
        e.getFieldKeys().add("subentryentity");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String entityNumber = billEntityType.getName();
        SplitConfig config = KMConfigReader.getSplitConfig(entityNumber);
        KnowledgeVectorServiceImpl service = new KnowledgeVectorServiceImpl(config.getEmbeddingModel());
        List<Long> knowledgeIds = new ArrayList<>();
        List<Chunk> chunks = new ArrayList<>();
        for (DynamicObject data : e.getDataEntities()) {
            knowledgeIds.add(data.getLong("id"));
            chunks.addAll(KnowledgeSegments.chunks(entityNumber, data, config));
        }
        service.deleteByKnowledge(entityNumber, knowledgeIds);
        if (!service.batchSave(entityNumber, chunks)) {
            throw new KDBizException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR.toErrorCode());
        }
        log.info("Embedded " + chunks.size() + " chunks of " + knowledgeIds.size() + " records into " + entityNumber);
        for (EmbeddingTransactionHandler handler : KnowledgeSegments.handlers(getOption())) {
            for (DynamicObject data : e.getDataEntities()) {
                int total = handler.getChunkCount(data);
                handler.save(entityNumber, config, data, done -> log.info(
                        handler.getClass().getSimpleName() + " embedded " + done + "/" + total + " of " + data.getPkValue()));
            }
        }
    }
}

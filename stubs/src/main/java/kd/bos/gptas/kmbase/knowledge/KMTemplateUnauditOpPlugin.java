// Stand-in for the host platform: the knowledge templates' unaudit: after writing, removes the records' chunks
// from the entity's knowledge vector store and calls deleteAll on every EmbeddingTransactionHandler named by an
// option variable handlerclass_*.
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.service.EmbeddingTransactionHandler;
import kd.bos.gptas.kmbase.service.KnowledgeVectorServiceImpl;

public class KMTemplateUnauditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(KnowledgeSegments.SEGMENTS);
        e.getFieldKeys().add("subentryentity");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String entityNumber = billEntityType.getName();
        SplitConfig config = KMConfigReader.getSplitConfig(entityNumber);
        List<Long> knowledgeIds = new ArrayList<>();
        for (DynamicObject data : e.getDataEntities()) {
            knowledgeIds.add(data.getLong("id"));
        }
        new KnowledgeVectorServiceImpl(config.getEmbeddingModel()).deleteByKnowledge(entityNumber, knowledgeIds);
        for (EmbeddingTransactionHandler handler : KnowledgeSegments.handlers(getOption())) {
            for (DynamicObject data : e.getDataEntities()) {
                handler.deleteAll(entityNumber, config, data);
            }
        }
    }
}

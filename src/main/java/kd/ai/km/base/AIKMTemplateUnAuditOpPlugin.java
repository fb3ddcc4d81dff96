/*
 * Removes the question-index entries of bills from the entity's index store after they are
 * unaudited. It loads the segment rows and their nested question rows, then collects the id of
 * every question row across all segments of all processed bills. Those ids are deleted from the
 * index named after the entity with _index appended, using the embedding model from the entity's
 * split config.
 */
package kd.ai.km.base;

import java.util.ArrayList;
import java.util.List;

import kd.ai.km.management.index.KMIndexServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.knowledge.KMTemplateUnauditOpPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AIKMTemplateUnAuditOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(KMTemplateUnauditOpPlugin.class);
    private SplitConfig splitConfig;

    @Override
    public void initialize(InitOperationArgs e) {
        this.splitConfig = KMConfigReader.getSplitConfig(this.billEntityType.getName());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both entries must be loaded so that the nested rows and their ids are available for the
        // deletion.
        e.getFieldKeys().add("segmententity");
        e.getFieldKeys().add("subentryentity");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<Long> idList = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObjectCollection segmentEntities = bill.getDynamicObjectCollection("segmententity");
            for (DynamicObject segmentRow : segmentEntities) {
                DynamicObjectCollection rows = segmentRow.getDynamicObjectCollection("subentryentity");
                for (DynamicObject row : rows) {
                    idList.add(row.getLong("id"));
                }
            }

        }
        // Runs whether or not indexing is enabled; for example, entity kmtpl deletes from
        // kmtpl_index.
        KMIndexServiceImpl aiKMService = new KMIndexServiceImpl(splitConfig.getEmbeddingModel());
        aiKMService.delete(billEntityType.getName() + "_index", idList);
    }
}

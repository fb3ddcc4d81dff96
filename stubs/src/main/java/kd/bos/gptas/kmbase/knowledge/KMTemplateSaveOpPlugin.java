// Stand-in for the host platform: the knowledge templates' save: before writing, splits each record's
// inputcontent_tag into segmententity rows by the knowledge base's SplitConfig, when the option isNeedSplit is
// "true" or the record has no segments yet (a QA record's one segment per pair also follows an edited pair).
package kd.bos.gptas.kmbase.knowledge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;

public class KMTemplateSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("inputcontent_tag");
        e.getFieldKeys().add(KnowledgeSegments.SEGMENTS);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        boolean needSplit = "true".equalsIgnoreCase(getOption().getVariableValue("isNeedSplit", "false"));
        SplitConfig config = KMConfigReader.getSplitConfig(billEntityType.getName());
        for (DynamicObject data : e.getDataEntities()) {
            KnowledgeSegments.split(data, config, needSplit);
        }
    }
}

/*
 * Blocks auditing of a knowledge bill while its enhanced index is still being generated, when the
 * index switch is on for the entity. initialize reads that switch. onPreparePropertys loads
 * uploadstatus and sets a handler-class option. The validator registered in onAddValidators
 * rejects bills whose status is not G.
 */
package kd.ai.km.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;

public class AIKMTemplateAuditOpPlugin extends AbstractOperationServicePlugIn {
    private static final String SYSTEM_TYPE = "ai-km";
    private boolean enableIndex;

    @Override
    public void initialize(InitOperationArgs e) {
        final SplitConfig splitConfig = KMConfigReader.getSplitConfig(billEntityType.getName());
        this.enableIndex = splitConfig.isEnableIndex();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //校验增强索引是否生成
        e.addValidator(new CheckGenIndexValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        if (enableIndex) {
            this.getOption().setVariableValue("handlerclass_KMIndexHandler", "kd.ai.km.management.index.KMIndexHandler");
            // Loading uploadstatus here is what lets the validator read it through getValue.
            e.getFieldKeys().add("uploadstatus");
        }
    }

    /**
     * 校验增强索引是否生成
     */
    class CheckGenIndexValidator extends AbstractValidator {
        @Override
        public void validate() {
            // The validator is always registered but checks nothing when indexing is off; it reads
            // the outer plugin's flag.
            if (enableIndex) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Object uploadStatus = dataEntity.getValue("uploadstatus");
                    // A null status passes. Any value other than G adds a fatal error for that
                    // bill.
                    if (null != uploadStatus && !uploadStatus.equals("G")) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("还未生成完增强索引，请稍后审核。", "CheckGenIndexValidator_0", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        }
    }
}

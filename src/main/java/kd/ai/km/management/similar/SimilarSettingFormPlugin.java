/*
 * Fills in the setting form opened from the similar-QA form's settings link: a new record is tied
 * to the passed entity number, and the modal closes itself after a save that reports no errors or
 * validation messages.
 */
package kd.ai.km.management.similar;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 相似问答设置插件
 */
public class SimilarSettingFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        if(StringUtils.isNotBlank(entityNumber)){
            this.getModel().setValue("associatekm",entityNumber);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        if ("save".equals(opKey) && args.getOperationResult().getAllErrorOrValidateInfo().isEmpty()) {
            this.getView().close();
        }
    }
}

// Stand-in for the host platform: the form plug-in of the knowledge-base config bill (bos_knl_kmconfig): after a
// successful save it returns the saved config's entity number (kmformid) to the form that opened it.
package kd.bos.gptas.kmbase.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KMConfigFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            DynamicObject form = (DynamicObject) getModel().getValue("kmformid");
            if (form != null) {
                getView().returnDataToParent(String.valueOf(form.getPkValue()));
            }
        }
    }
}

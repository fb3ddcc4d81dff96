// Stand-in for the host platform: the base of an operation plug-in. The operation creates one per run, gives it the
// entity type and the option, and calls its events in this order: initialize, onPreparePropertys, onAddValidators,
// beforeExecuteOperationTransaction, afterExecuteOperationTransaction.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;

public class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperateOption option;

    /** Called by the operation right after it creates the plug-in. */
    public void setContext(MainEntityType billEntityType, String operateKey, OperateOption option) {
        this.billEntityType = billEntityType;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}

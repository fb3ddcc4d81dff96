// Stand-in for the host platform: an operation about to run; the source is the operation (an AbstractOperate);
// cancelling stops it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    /**
     * listSelectedData is dropped here, unlike the platform event, which returns it from
     * getListSelectedData.
     */
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}

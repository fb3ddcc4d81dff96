// Stand-in for the host platform: how to open a bill: its form, the key of the data to load (none: a new bill)
// and the bill status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null && billStatus == BillOperationStatus.ADDNEW) {
            billStatus = BillOperationStatus.EDIT;
        }
    }

    public Object getPkId() {
        return pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}

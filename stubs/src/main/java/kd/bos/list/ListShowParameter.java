// Stand-in for the host platform: how to open the list of an entity (its bill form), as a lookup (selection) list
// or not, with extra plug-ins.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showApproved;
    private final List<String> custPlugins = new ArrayList<>();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Whether a lookup list shows only audited rows. */
    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    /** The caption set on the parameter, else the name of the listed entity. */
    @Override
    public kd.bos.form.FormConfig getFormConfig() {
        if (getCaption() != null || billFormId == null) {
            return super.getFormConfig();
        }
        com.alibaba.fastjson.JSONObject meta = kd.bos.metadata.dao.MetadataDao.getMetadataByNumber(billFormId);
        return new kd.bos.form.FormConfig(new kd.bos.dataentity.entity.LocaleString(meta == null ? billFormId : meta.getString("name")));
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }
}

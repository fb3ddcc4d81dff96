// Stand-in for the host platform: builds the parameter of a selection (lookup) list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        return createShowListForm(entityNumber, isMultiSelect, 0, false);
    }

    /**
     * Ignores f7Style, which the platform uses to choose the lookup list's style.
     */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style,
                                                       boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setShowApproved(showApproved);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}

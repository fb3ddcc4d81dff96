/*
 * Finds the entity that a bill-list control on a form is bound to. It flattens the form's cached
 * control tree into a key-to-control map, then looks up the list by its control key.
 */
package kd.ai.km.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public class EntityUtils {
    public static String getBilllistBindEntityId(String billFormId, String billListAp){
        FormRoot rootControl = FormMetadataCache.getRootControl(billFormId);
        Map<String, Control> cacheControls = new HashMap<>(10);
        getAllControl(rootControl.getItems(), cacheControls);
        BillList billList = (BillList)cacheControls.get(billListAp);
        // An unknown control key yields an empty string, not null.
        if (billList == null) {
            return "";
        } else {
            return billList.getEntityId();
        }
    }

    /**
     * Depth-first walk into every container; a later control with a repeated key replaces the
     * earlier one in the map.
     */
    private static void getAllControl(List<Control> items, Map<String, Control> cacheControls) {
        for(Control control : items) {
            cacheControls.put(control.getKey(), control);
            if (control instanceof Container) {
                getAllControl(((Container)control).getItems(), cacheControls);
            }
        }
    }
}

// Stand-in for the host platform: the filter of the rows an entry grid shows (all conditions hold).
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryQueryParam {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems == null ? new ArrayList<>() : filterItems;
    }

    public boolean test(DynamicObject row) {
        for (EntryFilterItemInfo item : filterItems) {
            if (!item.test(row)) {
                return false;
            }
        }
        return true;
    }
}

// Stand-in for the host platform: one condition of an entry filter: field, value and compare type id.
package kd.bos.entity.property.entryfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeEnum;

public class EntryFilterItemInfo {
    private final String fieldName;
    private final String value;
    private final String compareType;

    public EntryFilterItemInfo(String fieldName, String value, String compareType) {
        this.fieldName = fieldName;
        this.value = value;
        this.compareType = compareType;
    }

    /** Whether the entry row meets the condition; a basedata compares by its key. */
    public boolean test(DynamicObject row) {
        Object actual = row.get(fieldName);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        String text = actual == null ? "" : actual.toString();
        String expected = value == null ? "" : value;
        return CompareTypeEnum.byId(compareType) == CompareTypeEnum.LIKE ? text.contains(expected) : text.equals(expected);
    }
}

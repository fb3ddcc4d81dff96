// Stand-in for the host platform: a column of a list's filter container: its field and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    protected List<Object> defaultValues = new ArrayList<>();
    protected Object constantDefaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public Object getConstantDefaultValue() {
        return constantDefaultValue;
    }
}

// Stand-in for the host platform: a common filter column (field and chosen default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getFilterFieldName() {
        return getFieldName();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setDefaultValues(List values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<Object>(values);
    }

    public void setDefaultValues(Object[] values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    public void setConstantDefaultValue(Object value) {
        constantDefaultValue = value;
    }
}

// Stand-in for the host platform: the field keys an operation must load; plug-ins add the ones they read. The
// stand-in loads whole data entities, so every field is there anyway.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

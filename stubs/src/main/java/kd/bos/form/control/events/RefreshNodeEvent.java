// Stand-in for the host platform: the nodes of a tree list about to be (re)loaded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
    }
}

// Stand-in for the host platform: listens to the clicks of a control (plug-ins register themselves).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}

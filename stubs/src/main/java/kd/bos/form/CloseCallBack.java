// Stand-in for the host platform: what to call back on the parent when a form closes: closedCallBack of the given
// plug-in, or of the plug-in of the named class among the parent view's plug-ins.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    /** Fires closedCallBack with the returned data on the plug-in this callback names. */
    public void invoke(IFormView parentView, Object returnData) {
        AbstractFormPlugin target = plugin;
        if (target == null && parentView instanceof FormView) {
            for (AbstractFormPlugin candidate : ((FormView) parentView).getPlugIns()) {
                if (candidate.getClass().getName().equals(className)) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target != null) {
            target.closedCallBack(new ClosedCallBackEvent(parentView, actionId, returnData));
        }
    }
}

/*
 * Drives a dialog for editing one text. The value passed in the content custom param fills both
 * the plain and the tagged large text field. Pressing OK returns the tagged field's current value
 * to the parent and closes the dialog.
 */
package kd.ai.km.management.genqa;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 问答内容详情编辑插件
 */
public class KMGenQADetailPlugin extends AbstractFormPlugin  {
    private static final String BTN_OK = "btnok";
    private static final String LARGETEXTFIELD_TAG = "largetextfield_tag";
    private static final String LARGETEXTFIELD = "largetextfield";
    private static final String CONTENT = "content";

	@Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String content = (String) this.getView().getFormShowParameter().getCustomParam(CONTENT);
        this.getModel().setValue(LARGETEXTFIELD, content);
        this.getModel().setValue(LARGETEXTFIELD_TAG, content);
    }
    
	@Override
    public void click(EventObject evt) {
		// The key is lower-cased so it matches the lower-case constant.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if (BTN_OK.equals(key)) {
            String newContent = (String) this.getModel().getValue(LARGETEXTFIELD_TAG);
            this.getView().returnDataToParent(newContent);
            this.getView().close();
        }
    }
}

/*
 * Fills the org field of a newly created group record. It uses the creating org that the parent
 * page cached under createOrg, and falls back to the current request's org when that cache entry
 * is blank.
 */
package kd.ai.km.management;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分类维护
 */
public class KMManageGroupFormPlugin extends AbstractFormPlugin {

    /**
     * 父页面缓存中创建组织的键
     */
    private static final String USE_ORG = "createOrg";
    private static final String PROP_ORG = "org";

    @Override
    public void afterCreateNewData(EventObject e) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        // This value is kept unless the parent cache holds a non-blank value; a non-numeric cached
        // value makes parseLong throw.
        long useOrgId = RequestContext.get().getOrgId();
        String useOrg = parentView.getPageCache().get(USE_ORG);
        if (StringUtils.isNotBlank(useOrg)) {
            useOrgId = Long.parseLong(useOrg);
        }
        this.getModel().setValue(PROP_ORG, useOrgId);
    }
}

/*
 * Loads and saves one application's parameters through the platform's system parameter service.
 * Both methods build an identical AppParam from a fixed app id, a fixed view type and the root org
 * id, so a save writes exactly where a later load reads.
 */
package kd.ai.km.utils;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 应用参数加载、保存
 * @Name AppParameterUtils
 */
public class AppParameterUtils {
    /**
     * 应用参数加载方法
     */
    public static Map<String, Object> getAppParam() {
        AppParam appParam = new AppParam();
        appParam.setAppId("3ACHGCGWU9MJ");
        appParam.setOrgId(getParamRootOrgId());
        appParam.setViewType("15");
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * 应用参数保存方法
     */
    public static void saveAppParam(Map<String, Object> params) {
        AppParam appParam = new AppParam();
        appParam.setAppId("3ACHGCGWU9MJ");
        appParam.setOrgId(getParamRootOrgId());
        appParam.setViewType("15");
        SystemParamServiceHelper.saveAppParameter(appParam, params);
    }

    /**
     * Parameters live on the org tree's root when orgs are organized as a tree, and otherwise on
     * the virtual root org.
     */
    public static long getParamRootOrgId() {
        if (ParameterOrgUtils.isTreeOrg()) {
            return OrgUnitServiceHelper.getRootOrgId();
        }
        return ParameterOrgUtils.getVirtualRootOrg().getOrgId();
    }
}

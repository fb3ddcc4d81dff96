/*
 * Backs the modal settings dialog for a knowledge-base scheme. Before binding, it fills the
 * index-method dropdown with the embedding models that have a matching AICC service instance, and
 * it keeps the maxq field editable only while enableindex is ticked. Changing chunksize while
 * indexing is on recomputes maxq as chunksize divided by the GAI app's indexspan parameter,
 * rounded up. On save, the chosen values are checked against those same limits. getMaxQ and
 * propertyChanged share that formula, with indexspan defaulting to 100.
 */
package kd.ai.km.management;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 知识库方案 - 表单插件
 **/
public class RepoSchemeFormPlugin extends AbstractFormPlugin {
    /**
     * GAI 应用ID，用于读取索引跨度参数
     */
    private static final String APPID_GAI = "3ACHGCGWU9MJ";
    private static final String SYSTEM = "ai-km";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Forces the form to open as a modal dialog whatever open style the caller asked for.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btncancel", "btnok", "btn_update");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Null means the service query returned nothing, and the dropdown keeps its designed
        // items. An empty list clears them.
        List<ComboItem> embeddingList = getEmbeddingList();
        if (Objects.nonNull(embeddingList)) {
            ComboEdit indexMethodCombo = this.getControl("indexmethod");
            indexMethodCombo.setComboItems(embeddingList);
        }
        // Runs on first bind so maxq's editability matches the stored enableindex value before the
        // user changes anything.
        toggleMaxQEnable();
    }

    /**
     * Returns the embedding models backed by a service instance, in enum declaration order. Each
     * item's value is the enum constant name and its caption is the service name. Returns null
     * when no instances exist.
     */
    private List<ComboItem> getEmbeddingList() {
        EmbeddingModel[] embeddingModels = EmbeddingModel.values();
        List<Map<String, Object>> instances = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai",
                "aicc",
                "AiccService",
                "queryInstance",
                new Object[]{null, null, null});
        // Keyed by service number so that each enum constant name can be matched against a service
        // number. A later instance with the same number overwrites an earlier one.
        Map<String, String> mapService = new HashMap<>(16);
        if (instances != null && !instances.isEmpty()) {
            String serviceNumber;
            for (Map<String, Object> instance : instances) {
                serviceNumber = (String) instance.get("service.number");
                mapService.put(serviceNumber, (String) instance.get("service.name"));
            }
            String serviceName;
            List<ComboItem> comboItemList = new ArrayList<>(16);
            ComboItem comboItem;
            for (EmbeddingModel embeddingModel : embeddingModels) {
                // Models without a service instance of the same number are left out, so the user
                // can only pick a model that can actually be called.
                serviceName = mapService.get(embeddingModel.name());
                if (serviceName != null) {
                    comboItem = new ComboItem();
                    comboItem.setValue(embeddingModel.name());
                    comboItem.setCaption(new LocaleString(serviceName));
                    comboItemList.add(comboItem);
                }
            }
            return comboItemList;
        }
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate) args.getSource();
        // Only the save operation is validated. Each failed check shows a tip and cancels the
        // save, and the checks stop at the first failure.
        if ("save".equals(operation.getOperateKey())) {
            Boolean q = (Boolean) this.getModel().getValue("q");
            Boolean qa = (Boolean) this.getModel().getValue("qa");
            //QA向量范围至少选择一个。
            if (q.equals(Boolean.FALSE) && qa.equals(Boolean.FALSE)) {
                //QA向量范围至少选择一个。
                this.getView().showTipNotification(ResManager.loadKDString("QA向量范围至少选择一个。", "RepoSchemeFormPlugin_0"
                        , SYSTEM));
                args.setCancel(true);
                return;
            }

            // 分块长度不能超过向量模型的维度。
            Integer chunksize = (Integer) this.getModel().getValue("chunksize");
            String indexMethod = (String) this.getModel().getValue("indexmethod");
            if (StringUtils.isNotBlank(indexMethod)) {
                // indexmethod must hold an exact EmbeddingModel constant name, or Enum.valueOf
                // throws IllegalArgumentException.
                EmbeddingModel embeddingModel = Enum.valueOf(EmbeddingModel.class, indexMethod);
                int dimension = embeddingModel.getMaxToken();
                // The model's max token count caps chunksize. A model allowing 512 rejects a
                // chunksize of 600.
                if (dimension < chunksize) {
                    //分块长度不能超过向量模型的维度。当前向量维度：%s
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("分块长度不能超过向量模型的维度，请检查。维度:%s", "RepoSchemeFormPlugin_1",
                            SYSTEM), dimension));
                    args.setCancel(true);
                    return;
                }
            }
            // maxq is only checked when indexing is on. With indexspan 100 and chunksize 450, the
            // limit is ceil(4.5) = 5, so 6 is rejected.
            if (this.getModel().getValue("enableindex") == Boolean.TRUE) {
                int maxQ = getMaxQ();
                BigDecimal currentQ = (BigDecimal) this.getModel().getValue("maxq");
                // intValue drops any fraction, so 5.9 is compared as 5.
                if (currentQ.intValue() > maxQ) {
                    //关联问题不能超过%s
                    this.getView()
                            .showTipNotification(
                                    String.format(ResManager.loadKDString("关联问题上限不能超过%s，请检查。",
                                            "RepoSchemeFormPlugin_2", SYSTEM), maxQ));
                    args.setCancel(true);
                    return;
                } else if (currentQ.intValue() == 0) {
                    //关联问题不能为0
                    this.getView()
                            .showTipNotification(
                                    String.format(ResManager.loadKDString("关联问题不能为0，请检查。",
                                            "RepoSchemeFormPlugin_4", SYSTEM), maxQ));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals("enableindex")) {
            toggleMaxQEnable();
        } else if (e.getProperty().getName().equals("chunksize") && this.getModel().getValue("enableindex") == Boolean.TRUE) {
            // Only fires when index is enabled. Otherwise maxq is disabled and left unchanged.
            Integer value = (Integer) getAppParamValue(APPID_GAI, "indexspan");
            if (value == null || value == 0) {
                value = 100;
            }
            Integer chunksize = (Integer) this.getModel().getValue("chunksize");
            if (chunksize == null) {
                chunksize = 0;
            }
            // Math.ceil returns a double, so maxq gets a whole-number decimal, for example 3.0 for
            // chunksize 250 with indexspan 100. A missing chunksize gives 0.
            this.getModel().setValue("maxq", Math.ceil((double) chunksize / value));
        }
    }

    /**
     * 计算一个最大值：分块长度/应用参数（索引跨度，默认100）向上取整
     */
    private int getMaxQ() {
        Integer value = (Integer) getAppParamValue(APPID_GAI, "indexspan");
        // A missing or zero indexspan falls back to 100, which also avoids dividing by zero.
        if (value == null || value == 0) {
            value = 100;
        }
        Integer chunksize = (Integer) this.getModel().getValue("chunksize");
        if (chunksize == null) {
            chunksize = 0;
        }
        return (int) Math.ceil((double) chunksize / value);
    }

    /**
     * 查询启用参数中参数设置的参数值
     */
    private static Object getAppParamValue(String bizAppId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(bizAppId);
        appParam.setOrgId(RequestContext.get().getOrgId());
        appParam.setViewType("15");
        // Parameters are read from cache for the current user's organisation.
        Map<String, Object> appParamMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object paramValue = appParamMap.get(key);
        // Blank values come back as null so that callers apply their default. Callers cast the
        // result to Integer.
        if (StringUtils.isBlank(paramValue)) {
            return null;
        }
        return paramValue;
    }

    /**
     * 设置最大问题是否可编辑
     */
    private void toggleMaxQEnable() {
        Boolean enableindex = (Boolean) this.getModel().getValue("enableindex");
        this.getView().setEnable(enableindex, new String[]{"maxq"});
    }
}

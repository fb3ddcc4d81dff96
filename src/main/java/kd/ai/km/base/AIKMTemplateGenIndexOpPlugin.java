/*
 * Starts a background job that generates enhanced indexes for bills that still have unindexed
 * segments. After the operation, each bill with at least one segment whose hasgenindex is false
 * contributes its id once. Ids already listed in the distributed cache for this account and entity
 * are dropped, and the rest go to a realtime job running kd.ai.km.base.BatchGenIndexTask. When the
 * calling page's view is found, the job runs behind a progress form with a close callback;
 * otherwise it is dispatched without a form.
 */
package kd.ai.km.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.id.ID;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 为还有分块未生成索引的单据启动索引生成任务
 *
 */
public class AIKMTemplateGenIndexOpPlugin extends AbstractOperationServicePlugIn {
    private static final String SYSTEM_TYPE = "ai-km";
    private static final Logger log = LoggerFactory.getLogger(AIKMTemplateGenIndexOpPlugin.class);
    /**
     * Shared by all instances and only read here, to skip bill ids already listed under the
     * entity's cache key.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    /**
     * Action id passed to the close callback when the progress form closes.
     */
    private static final String CALLBACK_TASK_GEN_INDEX = "CALLBACK_TASK_GENINDEX";
    private boolean enableIndex;

    @Override
    public void initialize(InitOperationArgs e) {
        //查询是否开启了增强索引
        final SplitConfig splitConfig = KMConfigService.create().getSplitConfig(billEntityType.getName());
        this.enableIndex = splitConfig.isEnableIndex();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the per-segment flag that decides which bills need a job.
        e.getFieldKeys().add("segmententity.hasgenindex");
    }

    /**
     * 收集有未生成索引分块的单据，排除缓存中已在生成的单据后启动索引生成任务
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (!enableIndex) {
            log.info("未开启索引增强，不生成索引");
            return;
        }
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection segmentEntity = dynamicObject.getDynamicObjectCollection("segmententity");
            for (DynamicObject segment : segmentEntity) {
                // The first unindexed segment is enough; break keeps each bill id from being added
                // more than once.
                if (!segment.getBoolean("hasgenindex")) {
                    ids.add(dynamicObject.getLong("id"));
                    break;
                }
            }


        }
        if (ids.isEmpty()) {
            // 已经生成过索引了
            log.info("待生成索引的分块已经生成过索引了。");
            return;
        }

        // The key joins account id, entity number and .ids directly; for example, account 123 and
        // entity kmtpl give 123kmtpl.ids.
        String cacheKey = CacheKeyUtil.getAcctId() + billEntityType.getName() + ".ids";
        if (cache.contains(cacheKey)) {
            // Each field of the cached entry holds a JSON list of ids; blank values are skipped.
            Map<String, String> values = cache.getAll(cacheKey);
            Collection<String> idsCollect = values.values();
            for (String idsString: idsCollect) {
                if (StringUtils.isNotBlank(idsString)) {
                    List<Long> cacheIds = SerializationUtils.fromJsonString(idsString, List.class);
                    for (Long id : cacheIds) {
                        // id is a Long object, so this calls remove(Object) and drops that value,
                        // not the element at that index.
                        ids.remove(id);
                    }
                }
            }
        }

        // A job starts only for the ids that remain; when every id is already cached, nothing is
        // started.
        if (!ids.isEmpty()) {
            startGenIndexTask(ids);
        } else {
            log.info("索引生成任务已存在，不重复生成");
        }
    }


    private void startGenIndexTask(List<Long> ids) {
        // With no pageid option or no matching view, formView is null and the job is dispatched
        // directly.
        String pageId = this.getOption().getVariableValue("pageid", "");
        IFormView formView = SessionManager.getCurrent().getView(pageId);

        JobInfo jobInfo = createJobInfo(formView, ids);
        if (formView == null) {
            ScheduleServiceHelper.dispatch(jobInfo);
        } else {
            // The close callback goes to the plugin named by the pluginname option, which defaults
            // to KMBaseListPlugin.
            String pluginName = this.getOption().getVariableValue("pluginname", "kd.ai.km.tpl.KMBaseListPlugin");
            CloseCallBack closeCallBack = new CloseCallBack(pluginName, CALLBACK_TASK_GEN_INDEX);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "AIKMTemplateGenIndexOpPlugin_0", SYSTEM_TYPE, new Object[0]));
            jobFormInfo.setCanBackground(true);
            // The user can send the progress form to the background but cannot stop the job.
            jobFormInfo.setCanStop(false);
            jobFormInfo.setCloseCallBack(closeCallBack);
            JobForm.dispatch(jobFormInfo, formView);
        }
    }

    private JobInfo createJobInfo(IFormView formView, List<Long> ids) {
        JobInfo jobInfo = new JobInfo();
        String appId;
        String captionValue;
        // Without a view, the job uses app id gai and the entity number as its name; with a view,
        // it takes the form's app id and caption.
        if (formView == null) {
            appId = "gai";
            captionValue = billEntityType.getName();

        } else {
            FormShowParameter fsp = formView.getFormShowParameter();
            appId = fsp.getAppId();
            captionValue = fsp.getFormConfig().getCaption().getLocaleValue();
        }

        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        LocaleString jobName = new LocaleString(captionValue);
        jobInfo.setName(jobName.toString());
        jobInfo.setNumber(billEntityType.getName() + "_genIndex_Job");
        // Each dispatch gets a fresh id, while the number stays the same for every job of this
        // entity.
        jobInfo.setId(ID.genStringId());
        jobInfo.setTaskClassname("kd.ai.km.base.BatchGenIndexTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(16);
        params.put("entitynumber", billEntityType.getName());
        // The task receives the entity number and the remaining bill ids.
        params.put("ids", ids);
        jobInfo.setParams(params);
        return jobInfo;
    }
}

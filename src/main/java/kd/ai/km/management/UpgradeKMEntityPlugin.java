/*
 * Drives the knowledge-base upgrade confirmation dialog. Pressing OK first looks up a task id in a
 * distributed cache under an account-scoped key and asks the scheduler for that task. If that task
 * is still running, the user is told an upgrade is in progress. Otherwise, a form opened with
 * needcompareversion and a knlversion of 4 or more is closed as already upgraded. Any other case
 * dispatches a realtime job that runs UpgradeKMEntityTask for the entity number passed in the
 * form's custom parameters.
 */
package kd.ai.km.management;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.km.utils.AppParameterUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 知识库设计、索引表单插件
 * 提供表单类插件的实现，调用定时任务UpgradeKMEntityTask实现字段的新增操作。
 */
public class UpgradeKMEntityPlugin extends AbstractFormPlugin {
    private static final String SYSTEM_TYPE = "ai-km";
    /**
     * 定时任务回调标识
     */
    private static final String CALLBACK_TASK_UPGRADE_KMENTITY = "taskUpgradeKmEntity";
    /**
     * Distributed and sessionless, so every session of the account sees the same task-id entry.
     * This class only reads it.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,new DistributeCacheHAPolicy(true, true));
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btncancel", "btnok", "viewap");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                upgradeEntity();
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "viewap":
                // Opens the upgrade help page.
                this.getView().openUrl("https://docs.example/knowledge/690228071403767296");
                break;
            default:
                break;
        }
    }

    /**
     * 点击升级后，判断是否已有升级任务在执行，没有则进入升级。
     */
    private void upgradeEntity() {
        // 先判断有没有正在执行的任务，有的话，那就不再提交了，提示用户正在升级即可。
        TaskInfo taskInfo = null;
        // Prefixing with the account id keeps one upgrade-task entry per account.
        String cacheKey = CacheKeyUtil.getAcctId()
            + ".aikm_UpgradeKMEntityTask";
        if (cache.contains(cacheKey)) {
            String taskId = (String) cache.get(cacheKey);
            taskInfo = ScheduleServiceHelper.queryTask(taskId);
        }
        // The task counts as not running when no id was cached, the scheduler has no such task or
        // no status, or the task reports that it has ended.
        if (taskInfo == null || taskInfo.getStatus() == null || taskInfo.isTaskEnd()) {

            // Only the key's presence matters. Its value is ignored.
            boolean needCompareVersion =
                this.getView().getFormShowParameter().getCustomParams().containsKey("needcompareversion");
            // 需要比较版本时，已升级的就不再执行。
            Map<String, Object> result = AppParameterUtils.getAppParam();
            // Expects knlversion to be an Integer. A null or other type throws while unboxing.
            int knlVersion = (int)result.get("knlversion");
            // 知识库版本大于等于4的，就是升级完成了的
            if (needCompareVersion && knlVersion >= 4) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("知识库已经升级，无需再升级。", "UpgradeKMEntityPlugin_2", SYSTEM_TYPE),
                    5000);
                this.getView().close();
            } else {
                // Reached when no upgrade task is running and either version checking was not
                // requested or the version is below 4.
                startAddFieldTask();
            }
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("知识库正在升级中。", "UpgradeKMEntityPlugin_1", SYSTEM_TYPE), 5000);
        }
    }

    /**
     * 新增字段的定时任务执行
     */
    private void startAddFieldTask() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // entityNumber and appid come from the opener's custom parameters. entityNumber is the
        // only parameter forwarded to the job.
        String entityNumber = (String)fsp.getCustomParam("entityNumber");
        String appid = (String)fsp.getCustomParam("appid");
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appid);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        LocaleString jobName = new LocaleString(fsp.getFormConfig().getCaption().getLocaleValue());
        jobInfo.setName(jobName.toString());
        // The job number is derived from the entity, while the id is freshly generated on every
        // submission.
        jobInfo.setNumber(entityNumber + "_adCol4KMEntity_Job");
        jobInfo.setId(ID.genStringId());
        jobInfo.setTaskClassname("kd.ai.km.management.UpgradeKMEntityTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(16);
        params.put("entityNumber", entityNumber);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack =
            new CloseCallBack("kd.ai.km.management.UpgradeKMEntityPlugin", CALLBACK_TASK_UPGRADE_KMENTITY);
        IFormView parentView = this.getView().getParentView();
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "UpgradeKMEntityPlugin_0", SYSTEM_TYPE));
        jobFormInfo.setCanBackground(true);
        // The progress form can be sent to the background but not stopped by the user.
        jobFormInfo.setCanStop(false);
        // Progress closing is reported back to this plugin class under the taskUpgradeKmEntity
        // identifier.
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName("kd.ai.km.management.UpgradeKMEntityTaskClick");
        // The progress form is shown on the parent view because this dialog closes right after.
        JobForm.dispatch(jobFormInfo, parentView);
        // Pushes the parent view's pending actions, including the dispatched progress form, to the
        // client before this view closes.
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }
}

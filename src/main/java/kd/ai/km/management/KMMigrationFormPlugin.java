/*
 * Copies the documents held by one gai_repo_info record into a knowledge-base entity, which is
 * resolved at run time through an aikm_knl_manager record. The copy runs as a stoppable realtime
 * scheduled job. The form plugin first checks that both bases are chosen and that the target has a
 * group, then RunnerTask.startTask dispatches the job with both ids passed as strings.
 * RunnerTask.execute skips documents whose id already exists in the target, saves each remaining
 * one with its attachment and text segments, and reports progress and a final "cnt" as custom
 * data. RunnerTaskClick and closedCallBack read that "cnt" back through getFinishTaskCount to
 * announce the imported total.
 */
package kd.ai.km.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class KMMigrationFormPlugin extends AbstractFormPlugin {
    /**
     * Resource project name passed to every ResManager.loadKDString call here, so all localized
     * texts are looked up in the same bundle.
     */
    private final static String BOS_GPTAS_QA = "bos-gptas-qa";

    @Override
    public void registerListener(EventObject e) {
        // Only the "run" button is wired; click casts the event source to Button, so any other
        // source registered here would fail that cast.
        addClickListeners("run");
        BasedataEdit gaikm = this.getControl("gaikm");
        // 参照过滤
        gaikm.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Switching off the approved-only view lets the gaikm picker list records in any
                // status.
                formShowParameter.setShowApproved(false);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if(btn.getKey().equals("run")){
            DynamicObject gaikm = (DynamicObject) this.getModel().getValue("gaikm");
            DynamicObject commonkm = (DynamicObject) this.getModel().getValue("commonkm");
            // The group entity is resolved through the selected knowledge base, so both knowledge
            // bases must be chosen before the task can start.
            if (gaikm == null || commonkm == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择源知识库和目标知识库。", "KMMigrationFormPlugin_5", BOS_GPTAS_QA));
                return;
            }
            // Checks the target's group entity up front, because execute later stores the first
            // group id on every migrated document and needs at least one group to exist.
            MainEntityType groupEntityType = getKMGroupDataEntityType(commonkm.getString("id"));
            Long defaultGroupId = getDefaultGroupId(groupEntityType);
            if(defaultGroupId == -1L) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的知识库没有分组，请至少创建一个分组。", "KMMigrationFormPlugin_3", BOS_GPTAS_QA));
                return;
            }
            // Hands the job off with the "runner" action id, which closedCallBack matches when the
            // progress form closes.
            RunnerTask.startTask(this,"runner",gaikm.getLong("id"),commonkm.getLong("id"));

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("runner".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // A close without "taskinfo" carries no task result, so there is no count to show.
                if (!returnDataMap.containsKey("taskinfo")) {
                    return;
                }
                String taskInfoStr = (String) returnDataMap.get("taskinfo");
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                int finishTaskCount = getFinishTaskCount(taskInfo);
                // getFinishTaskCount gives -1 when the task stored no data, so a negative count
                // means no message is shown.
                if (finishTaskCount >= 0) {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("导入已完成。共导入%s篇文章。", "KMMigrationFormPlugin_1", BOS_GPTAS_QA), finishTaskCount));
                }
            }
        }
    }


    /**
     * Runs on the scheduler side and gets its inputs only from the params map built in startTask,
     * where both ids are strings.
     */
    public static class RunnerTask extends AbstractTask{
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
            String gaiid = (String) map.get("gaiid");// 知识库
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gai_repo_info");
            DynamicObject data = BusinessDataReader.loadSingle(Long.parseLong(gaiid), dataEntityType);
            String kmid = (String) map.get("kmid");// 出参知识库
            // "kmid" is the aikm_knl_manager id; the concrete entity that receives the documents
            // is looked up from that record.
            MainEntityType kmDataEntityType = getKMDataEntityType(kmid);
            DynamicObjectCollection docRows = data.getDynamicObjectCollection("doc_manage");
            // Collects the ids of every source document so that a single query can find which of
            // them already exist in the target.
            Object[] ids = new Object[docRows.size()];
            int i = 0;
            for (DynamicObject row : docRows) {
                long id = row.getLong("id");
                ids[i++] = id;
            }
            // The result is capped at ids.length, which is also the most matches the "in" filter
            // can return.
            List<Object> existIds = QueryServiceHelper.queryPrimaryKeys(kmDataEntityType.getName(), new QFilter[]{new QFilter("id", "in", ids)}, "id", ids.length);
            Set<Object> existSet = new HashSet<>(existIds);
            List<DynamicObject> notExistsDoc = new ArrayList<>(16);
            for (DynamicObject row : docRows) {
                // Uses the same id as a key in both entities, so a document migrated in an earlier
                // run is found here and skipped; this makes rerunning the job repeatable.
                if (!existSet.contains(row.get("id"))) {
                    notExistsDoc.add(row);
                }
            }
            if(notExistsDoc.isEmpty()) {
                Map<String, Object> result = new HashMap<>();
                // Reports a count of 0 on this path so the client shows "0 articles" rather than
                // treating the run as having no result.
                result.put("cnt", "0");
                feedbackProgress(100, ResManager.loadKDString("无待迁移数据。", "KMMigrationFormPlugin_4", BOS_GPTAS_QA), result);
                feedbackCustomdata(result);
                return;
            }

            Long groupId = getDefaultGroupId(getKMGroupDataEntityType(kmid));
            int count=1;
            feedbackProgress(5, String.format(ResManager.loadKDString("启动导入,总共%s个文件待迁移。", "KMMigrationFormPlugin_2", BOS_GPTAS_QA), notExistsDoc.size()), new HashMap<>());
            for (DynamicObject row : notExistsDoc) {
                // Integer progress from 5 to 100, reported before each document is saved; for
                // example, with 4 documents, count 1 gives 5+95/4=28 and count 4 gives 100.
                feedbackProgress(5 + count * 95 / notExistsDoc.size(), "正在迁移第" + count + " 个文件," + "剩余" + (notExistsDoc.size()-count) + "个文件待迁移。", new HashMap<>());
                long id = row.getLong("id");
                DynamicObject newRow = new DynamicObject(kmDataEntityType);
                newRow.set("id", id);
                // Number and id both come from the source id, so "doc-<id>" stays unique wherever
                // the source ids are unique.
                newRow.set("number", "doc-" + id);
                String fileName = row.getString("file_name");
                newRow.set("name", fileName);
                // Only the .xls and .xlsx file endings are matched, and the match is
                // case-sensitive; every other file is stored as "common".
                if(fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
                    newRow.set("type", "excel");
                }
                else {
                    newRow.set("type", "common");
                }
                newRow.set("status", "A");
                newRow.set("group_id", groupId);
                // Gives the migrated document the same organization as the source record's
                // useorg_id.
                newRow.set("org_id", data.get("useorg_id"));
                // 附件
                saveAttachmentInfo(kmDataEntityType.getName(), fileName, id, row.getString("file_path"),row.getLong("file_size"));
                // 文档分段内容
                StringBuilder content = new StringBuilder();
                // Reads the chunks of this document in "order", so seq and the joined content
                // follow the source chunk order; try-with-resources closes the DataSet even if a
                // read fails.
                try(DataSet chunkDatas = QueryServiceHelper.queryDataSet("gai_text_chunk", "gai_text_chunk", "content_tag", new QFilter[]{new QFilter("repoid", "=", Long.parseLong(gaiid)),new QFilter("fileid", "=", row.getLong("id"))},"order")) {
                    DynamicObjectCollection rows = newRow.getDynamicObjectCollection("segmententity");
                    int seq = 1;
                    for (Row chunkData : chunkDatas) {
                        DynamicObject newSegRow = rows.addNew();
                        newSegRow.set("seq", seq++);
                        newSegRow.set("segment_tag", chunkData.getString("content_tag"));
                        newSegRow.set("creatway", "1");
                        newSegRow.set("segmenttype", "TEXT");
                        // The same chunk text is added both as a segment row and to the full
                        // document content.
                        content.append(chunkData.getString("content_tag"));
                    }
                }
                // The full content is simply the chunks joined end to end, with no separator.
                newRow.set("inputcontent_tag", content.toString());
                // Each document is saved separately, so documents saved before a failure or stop
                // remain saved.
                SaveServiceHelper.save(kmDataEntityType, new Object[]{newRow});
                count++;
                // Checks for a stop request between documents, which the job allows because
                // canStop is set.
                checkIsStop();
            }
            Map<String, Object> result = new HashMap<>();
            // count starts at 1 and is incremented after each save, so count - 1 is the number of
            // documents saved.
            result.put("cnt", count - 1);
            feedbackCustomdata(result);
        }

        /**
         * 保存附件信息
         */
        private void saveAttachmentInfo(String entityNumber, String fileName, Long knlPkId, String filePath,long size) {
            // The map fields describe an upload that has already finished (status "success"), and
            // the modification time is set to now.
            Map<String, Object> attachmentMap = new HashMap<>();
            attachmentMap.put("name", fileName);
            attachmentMap.put("entityNum", entityNumber);
            attachmentMap.put("billPkId", knlPkId);
            attachmentMap.put("size", size);
            attachmentMap.put("status", "success");
            attachmentMap.put("lastModified", new Date().getTime());
            attachmentMap.put("url",filePath);

            // Attaches the file to the saved record, using knlPkId as the bill primary key and
            // "attachmentpanelap" as the panel key.
            AttachmentServiceHelper.upload(entityNumber, knlPkId, "attachmentpanelap", Collections.singletonList(attachmentMap));
        }

        /**
         * The ids are turned into strings here because execute reads them back with String casts
         * and Long.parseLong.
         */
        public static void startTask(AbstractFormPlugin plugin, String actionId,long gaiid, long kmid) {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            String caption = new LocaleString("KMMigrationRunnerTask").toString();
            jobInfo.setName(caption);
            // A random job id keeps each run distinct, so clicking "run" again starts a new job.
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setTaskClassname(RunnerTask.class.getName());
            jobInfo.setCanStop(true);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            Map<String, Object> params = new HashMap<>(16);
            params.put("gaiid", String.valueOf(gaiid));
            params.put("kmid", String.valueOf(kmid));
            jobInfo.setParams(params);
            // The callback returns to the form plugin with actionId, which is how closedCallBack
            // recognizes the result.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("迁移中","KMMigrationFormPlugin_0",BOS_GPTAS_QA));
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setCloseCallBack(closeCallBack);
            // Clicks on the job form are handled by RunnerTaskClick, which reports completion or
            // reopens the progress form.
            jobFormInfo.setClickClassName(RunnerTaskClick.class.getName());
            JobForm.dispatch(jobFormInfo, plugin.getView());
        }

    }

    /**
     * Handles clicks on the background-job entry. A failed task is cleared, an ended task
     * announces its count and is cleared, and a running task reopens the progress dialog.
     */
    public static class RunnerTaskClick extends AbstractTaskClick {

        @Override
        public void click(ClickEventArgs clickArgs) {
            TaskInfo taskInfo = queryTask();
            if (taskInfo.isFailure()) {
                clickArgs.setClearTask(true);
                return;
            }
            IFormView parentView = this.getParentView();
            int count = getFinishTaskCount(taskInfo);
            if (taskInfo.isTaskEnd()) {
                String msg = ResManager.loadKDString("导入已完成。共导入%s篇文章。", "KMMigrationFormPlugin_1", BOS_GPTAS_QA);
                if (count < 0) {
                    // A stopped task sent no count, so there is no number to report.
                } else if (parentView == null) {
                    this.getMainView().showSuccessNotification(String.format(msg, count));
                } else {
                    parentView.showSuccessNotification(String.format(msg, count));
                    // Sends the notification to the parent view through the main view so that it
                    // is actually shown.
                    this.getMainView().sendFormAction(parentView);
                }
                clickArgs.setClearTask(true);
            } else if (parentView != null) {
                // A running task with no parent view gets neither a dialog nor a message.
                this.showProgressForm(parentView);
            }
        }

        private void showProgressForm(IFormView view) {
            // Prevents a second progress dialog from opening for the same task.
            if (this.isExistProgressForm()) {
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
                showParameter.setCaption(getJobFormInfo().getCaption());
            }

            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            // The progress form receives the whole job form info as JSON together with the task
            // id, so it can follow this task.
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            // Uses the same close callback as the job form, so closing the progress dialog still
            // reaches closedCallBack with "runner".
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            // Records the dialog's page id, which isExistProgressForm relies on for later clicks.
            setProgressPageId(showParameter.getPageId());
        }
    }

    /**
     * 获取成功的任务数量
     */
    private static int getFinishTaskCount(TaskInfo taskInfo) {
        // -1 marks "no data stored", which callers treat differently from a real count of 0.
        int count=-1;
        if(StringUtils.isNotBlank(taskInfo.getData())) {
            Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            // String.valueOf copes with both stored forms of "cnt": the string "0" from the empty
            // path and the number from the normal path.
            count = Integer.parseInt(String.valueOf(data.get("cnt")));
        }
        return count;
    }

    /**
     * 获取默认的分组id 为-1代表没有分组
     */
    private static Long getDefaultGroupId(MainEntityType groupEntityType) {
        // Fetches at most one group whose id is not 0; which one depends on the query's "id"
        // ordering.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(groupEntityType.getName(), new QFilter[]{new QFilter("id", "!=", 0L)}, "id", 1);
        if(ids.isEmpty()) {
            return -1L;
        }
        return (Long) ids.get(0);
    }

    private static MainEntityType getKMDataEntityType(String kmid){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aikm_knl_manager");
        Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache(new Object[]{Long.parseLong(kmid)}, dataEntityType);
        // Takes the first record returned for kmid and assumes that it exists.
        DynamicObject data = map.values().iterator().next();
        // kmentityid holds a metadata id, which is converted to an entity number and then to its
        // type.
        String kminstanceId = data.getString("kmentityid");
        String number = MetadataDao.getNumberById(kminstanceId);
        return EntityMetadataCache.getDataEntityType(number);
    }

    private static MainEntityType getKMGroupDataEntityType(String kmid){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aikm_knl_manager");
        Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache(new Object[]{Long.parseLong(kmid)}, dataEntityType);
        DynamicObject data = map.values().iterator().next();
        // Works like getKMDataEntityType but reads kmgroupentityid, so it yields the group entity
        // linked to the same record.
        String kminstanceId = data.getString("kmgroupentityid");
        String number = MetadataDao.getNumberById(kminstanceId);
        return EntityMetadataCache.getDataEntityType(number);
    }

}

/*
 * Runs the re-import as a background job and reports progress back to the page that started it.
 * start packs the source and target base ids, optional serialized row ids and the split flag into
 * a realtime job and dispatches it through a job form, with RunnerTaskClick handling the form's
 * clicks and a close callback returning to the caller. execute loads the documents and, for each
 * one, either re-parses its first attachment and saves it in place, or copies it with its
 * attachments and group into the target base. A running count goes back after each document, and
 * the final count plus collected save errors form the task's custom data.
 */
package kd.ai.km.management.kmreimport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.km.utils.KMManager;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class KMReimportTask extends AbstractTask {

	private static final String AI_KM = "ai-km";

	private static final Log logger = LogFactory.getLog(KMReimportTask.class);

	public static final String KNLID = "knlid";
	public static final String TARGETKNLID = "targetknlid";

	/**
	 * Attachment file service used by doReimport to open a document's stored attachment by
	 * relative URL.
	 */
	private FileService fileService = FileServiceFactory.getAttachmentFileService();

	/**
	 * The CloseCallBack built from formPlugin and actionId is what makes the caller's
	 * closedCallBack fire with that action id.
	 */
	public static void start(AbstractFormPlugin formPlugin, String actionId, Long knlId,Long targetKnlId, Object[] ids,boolean needSplit) {
		// 参数
		Map<String, Object> params = new HashMap<>(16);
		params.put(KNLID, knlId);
		// With no target the source id is stored as the target, which execute treats as
		// overwrite-in-place, so TARGETKNLID is always in the params.
		if(targetKnlId==null)
			targetKnlId = knlId;
		params.put(TARGETKNLID, targetKnlId);
		if (ids != null) {
			// Ids travel as a JSON string and are read back as a list of Long in execute; leaving
			// them out means all documents in status A.
			params.put("ids", SerializationUtils.toJsonString(ids));
		}
		params.put("needsplit",needSplit);

		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("aikm");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(new LocaleString("KMReimportTask").toString());
		// The job number is built from the source base id while the id is a fresh random UUID, so
		// repeated runs on one base share a number but not an id.
		jobInfo.setNumber("KMReimportTask_" + knlId);
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(KMReimportTask.class.getName());
		jobInfo.setCanStop(false);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setParams(params);

		// 回调参数
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, actionId);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption("重新导入");
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(true);
		jobFormInfo.setCloseCallBack(closeCallBack);
		// The job form's clicks are handled by RunnerTaskClick, which shows the progress dialog
		// and the final notification.
		jobFormInfo.setClickClassName(RunnerTaskClick.class.getName());
		JobForm.dispatch(jobFormInfo, formPlugin.getView());
	}
	
	/**
	 * Shared between the document loop and the parse listener: the loop sets the current
	 * percentage and message prefix, and the listener appends parser progress to that prefix
	 * without changing the percentage.
	 */
	private int currentProgress = 0;
	private String currentMsg = "";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		Long knlId = (Long) map.get(KNLID);
		Long targetKnlId = (Long) map.get(TARGETKNLID);

		KMManager kmManager = new KMManager(knlId);
		// 构建文档数据
		List<Object> ids;
		// Ids come from the form when given; otherwise every document with status A is queried,
		// capped at 1,000,000 keys.
		if (map.get("ids") != null) {
			ids = SerializationUtils.fromJsonStringToList((String) map.get("ids"),Long.class);
		} else {
			ids = QueryServiceHelper.queryPrimaryKeys(kmManager.getKMEntityNumber(),
					new QFilter[] { new QFilter("status", "=", "A") }, "id", 1000000);
		}
		// Documents are loaded in full as the base's entity type so they can be saved back or
		// copied.
		Object[] documents = BusinessDataReader.load(ids.toArray(), kmManager.getKMEntityType());
		// With nothing to load, progress jumps to 100 and cnt is reported as the string "0"; the
		// loop never runs.
		if (documents.length == 0) {
			Map<String, Object> result = new HashMap<>();
			result.put("cnt", "0");
			this.feedbackProgress(100, "no data.", result);
			feedbackCustomdata(result);
			return;
		}
		this.feedbackProgress(5,String.format(ResManager.loadKDString("启动重新导入,总共%s个文件待导入。","KMReimportTask_0",AI_KM), documents.length), new HashMap<>());
		
		// Lets the parser inside parseFileContent see a stop request and report its own progress
		// under the current document's percentage.
		kmManager.setParseListener(new ParseListener() {
			@Override
			public boolean getStop() {
				return isStop();
			}
			@Override
			public void updateProgress(String progress) {
				feedbackProgress(currentProgress,currentMsg+progress,new HashMap<>());
			}
		});
		
		// A missing needsplit param counts as false.
		boolean needSplit = map.get("needsplit")==null?false:(boolean)map.get("needsplit");
		
		int count = 1;
		List<String> errors = new ArrayList<>(16);
		for (Object data : documents) {
			
			// Progress runs from 5 to just below 100 by document index, with integer division.
			// With 4 documents it is 5, 28, 52 and 76 for documents 1 to 4.
			currentProgress = 5+((count-1)*95/documents.length);
			currentMsg = String.format(ResManager.loadKDString("正在%1s/%2s导入个文件。","KMReimportTask_1",AI_KM), count,documents.length);
			this.feedbackProgress(currentProgress, currentMsg, new HashMap<>());
			
			// An equal or missing target means overwrite the source document; otherwise a new
			// document is created in the target base.
			if(targetKnlId==null || targetKnlId.equals(knlId)) {
				//覆盖当前知识库数据
				doReimport((DynamicObject)data,kmManager,needSplit,errors);
			}else {
				//复制一份到目标知识库
				KMManager targetKM = new KMManager(targetKnlId);
				DynamicObject target = new DynamicObject(targetKM.getKMEntityType());
				// The copy gets a new id first, because its attachments are registered against
				// that id before the document itself is saved.
				target.set("id", ID.genLongId());
				//附件转存
				DynamicObject src = (DynamicObject) data;
				List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(kmManager.getKMEntityNumber(), src.getLong("id"),"attachmentpanelap");
				if (!attachments.isEmpty()) {
					// Attachments are registered again for the copy, pointing at the same stored
					// files rather than duplicating them.
					saveAttachmentInfo(targetKM.getKMEntityNumber(),target.getLong("id"),attachments);
				}
				// copyDynamicObject skips the primary key, so the id set above survives the copy.
				copyDynamicObject(src, target);
				SaveServiceHelper.save(targetKM.getKMEntityType(),new DynamicObject[]{target});
				// group_id is copied from the source, so a group with that id is created in the
				// target base when it is not there yet.
				Long srcGroupId = target.getLong("group_id");
				createGroupIfNotExist(targetKM,srcGroupId,kmManager);
			}
			
			// Per-document custom data carries how many documents have been handled so far, so the
			// latest cnt is available before the run ends.
			Map<String, Object> result = new HashMap<>();
			result.put("cnt", count);
			feedbackCustomdata(result);
			
			count++;
			
			// Stop requests are checked between documents, as well as by the parser through the
			// listener.
			checkIsStop();
		}
		
		Map<String, Object> result = new HashMap<>();
		// count has been incremented once past the last document, hence count-1. Errors only come
		// from in-place saves; the copy path adds none.
		result.put("cnt", count-1);
		result.put("errors",String.join("\n",errors));
		feedbackCustomdata(result);
		
	}
	
	/**
	 * Ensures the target base has a group with the given id. If none is found, one is created with
	 * that same id and filled from the source base's group of that id.
	 */
	private void createGroupIfNotExist(KMManager kmManager,Long id,KMManager srcKMManager) {
		Object[] data = BusinessDataReader.load(new Object[]{id}, kmManager.getKMGroupEntityType());
		if(data.length>0) {
			return;
		}
		DynamicObject groupData = new DynamicObject(kmManager.getKMGroupEntityType());
		groupData.set("id", id);
		DynamicObject srcGroup = BusinessDataReader.loadSingle(id, srcKMManager.getKMGroupEntityType());
		copyDynamicObject(srcGroup, groupData);
		SaveServiceHelper.save(kmManager.getKMGroupEntityType(),new Object[]{groupData});
	}

	/**
	 * Builds upload records pointing at each source attachment's relativeUrl, so target and source
	 * share the stored files. Each record gets status success and the current time as its modified
	 * time.
	 */
	private void saveAttachmentInfo(String entityNumber, Long knlPkId, List<Map<String, Object>> attachments) {
		List<Map<String, Object>> attachmentList = new ArrayList<>(attachments.size());
		for (Map<String, Object> attachment : attachments) {
			Map<String, Object> attachmentMap = new HashMap<>();
			attachmentMap.put("name", attachment.get("name"));
			attachmentMap.put("entityNum", entityNumber);
			attachmentMap.put("billPkId", knlPkId);
			attachmentMap.put("size", attachment.get("size"));
			attachmentMap.put("status", "success");// 指定初始状态设置
			// 修改日期
			attachmentMap.put("lastModified", new Date().getTime());
			attachmentMap.put("url", attachment.get("relativeUrl"));
			attachmentList.add(attachmentMap);
		}

		// 上传附件信息
		AttachmentServiceHelper.upload(entityNumber, knlPkId, "attachmentpanelap", attachmentList);
	}
	
	/**
	 * Re-parses only the first attachment; a document without attachments is left unchanged but is
	 * still counted by execute.
	 */
	private void doReimport(DynamicObject data,KMManager kmManager,boolean needSplit,List<String> errors) {
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(kmManager.getKMEntityNumber(), data.get("id"),"attachmentpanelap");
		if (attachments != null && attachments.size() != 0) {
			String url = attachments.get(0).get("relativeUrl").toString();
			InputStream inputStream = fileService.getInputStream(url);

			String fileName = (String) attachments.get(0).get("name");
			String fileType = FilenameUtils.getExtension(fileName);
			String content;
			try {
				content = kmManager.parseFileContent(fileType, inputStream, url, kmManager.getKMEntityNumber(), false);
			} finally {
				// The stream is closed even when parsing throws; the exception itself still
				// propagates out of execute.
				IOUtils.closeQuietly(inputStream);
			}
			// The parsed text replaces the stored input content before the save operation runs.
			data.set("inputcontent_tag", content);// 修改输入内容tag
			
			//若需要重新进行切片，删除原切片
			if(needSplit) {
				DynamicObjectCollection segmententity = data.getDynamicObjectCollection("segmententity");
				// Clearing the segment rows before saving removes the document's existing
				// segments.
				segmententity.clear();
			}
			
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", kmManager.getKMEntityNumber(),
					new DynamicObject[] { data }, OperateOption.create());
			// The save operation reports errors and validation messages. A failure does not stop
			// the loop; its messages are logged and collected for the final result.
			if (!operationResult.isSuccess()) {
				StringBuilder errorMessage = new StringBuilder();
				operationResult.getAllErrorOrValidateInfo()
						.forEach(info -> errorMessage.append(info.getMessage()).append("\n"));
				logger.error(errorMessage.toString());
				errors.add(errorMessage.toString());
			}
		}
	}
	
	/**
	 * Copies every property of the target's type from src by name, except the primary key. Simple
	 * and reference values are assigned directly, multilingual properties are skipped, and entry
	 * collections are rebuilt row by row with a recursive call, so the target gets its own rows
	 * instead of sharing the source's.
	 */
	private void copyDynamicObject(DynamicObject src,DynamicObject target) {
		DynamicObjectType type = target.getDynamicObjectType();
		ISimpleProperty primaryKey = type.getPrimaryKey();
		for(IDataEntityProperty property:type.getProperties()) {
			if(property==primaryKey) {
				//主键
				continue;
			}else if(property instanceof ISimpleProperty) {
				//普通属性
				target.set(property.getName(), src.get(property.getName()));
			}else if(property instanceof IComplexProperty){
				//引用属性
				target.set(property.getName(), src.get(property.getName()));
			}else if(property instanceof ICollectionProperty){
				if(property instanceof DynamicLocaleProperty) {
					//多语言
				}else {
					//明细录入
					ICollectionProperty collectionProperty = (ICollectionProperty) property;
					DynamicObjectCollection srcCollection = src.getDynamicObjectCollection(property.getName());
					if(srcCollection!=null) {
						// A new collection of the entry's item type, owned by target, replaces any
						// existing one before rows are added.
						DynamicObjectCollection targetCollection = new DynamicObjectCollection((DynamicObjectType)collectionProperty.getItemType(),target);
						target.set(property.getName(), targetCollection);
						for(DynamicObject srcRow:srcCollection) {
							DynamicObject targetRow = targetCollection.addNew();
							copyDynamicObject(srcRow,targetRow);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Handles the job form's clicks: a failed task is cleared silently, a finished one shows its
	 * count and errors, and a running one opens the progress dialog on the parent view.
	 */
	public static class RunnerTaskClick extends AbstractTaskClick {
		
		@SuppressWarnings("unchecked")
		private Map<String,Object> getTaskData(TaskInfo taskInfo) {
			if(StringUtils.isNotBlank(taskInfo.getData())) {
				return SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
			}
			Map<String,Object> data = new HashMap<>(16);
			data.put("cnt", -1);
			data.put("errors","");
			return data;
		}
		
		@Override
		public void click(ClickEventArgs e) {
			TaskInfo taskInfo = queryTask();
			if (taskInfo.isFailure()) {
				e.setClearTask(true);
				return;
			}

			IFormView parentView = getParentView();

			if (taskInfo.isTaskEnd()) {
				Map<String,Object> taskData = getTaskData(taskInfo);
				int count = taskData.get("cnt") == null ? -1 : Integer.parseInt(String.valueOf(taskData.get("cnt")));
				String errors = taskData.get("errors") == null ? "" : String.valueOf(taskData.get("errors"));
				String msg = "import finished。%s files.%s";
				// Without a parent view the message goes to the main view; with one, the main view
				// also sends the parent's pending form actions.
				if (parentView == null) {
					getMainView().showSuccessNotification(String.format(msg, count,errors));
				} else {
					parentView.showSuccessNotification(String.format(msg, count,errors));
					getMainView().sendFormAction(parentView);
				}
				// Clearing the task ends the job form's handling once the result has been shown.
				e.setClearTask(true);
			} else if (parentView != null) {
				showProgressForm(parentView);
			}

		}
		
		private void showProgressForm(IFormView view) {
			// Opened at most once per task; later clicks while it is open return here.
			if (isExistProgressForm()) {
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sch_taskprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
				showParameter.setCaption(getJobFormInfo().getCaption());
			}

			showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());

			// The progress form receives the serialized job form info, the task id and the
			// original close callback, so closing it leads back to the plugin that started the
			// job.
			String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
			showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
			showParameter.getCustomParams().put("sch_taskid", getTaskId());

			showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

			view.showForm(showParameter);
			getMainView().sendFormAction(view);
			// Records the progress form's page id for later clicks.
			setProgressPageId(showParameter.getPageId());
		}

	}
}

/*
 * Drives re-importing of knowledge documents from a form. Choosing a knowledge base embeds that
 * base's document list into a panel and keeps the list's page id in the page cache, which the
 * select action later uses to read the checked rows. Both actions check the optional sync target,
 * then hand the base id, target id, row ids (or null for all) and the split flag to
 * KMReimportTask.start under the action id "runner". When the job form closes, closedCallBack
 * reads the count and errors from the serialized task info and shows them.
 */
package kd.ai.km.management.kmreimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.utils.KMManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;

public class KMReimportFormPlugin extends AbstractFormPlugin {
	
	private static final String AI_KM = "ai-km";
	/**
	 * Page-cache key for the embedded list's page id. It is written by showKnlListView and read by
	 * doImportSelect, so selecting rows only works after a knowledge base has been chosen on this
	 * page.
	 */
	public static final String LISTVIEWPAGEID = "listviewpageid";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Both buttons land in click, which dispatches on the control key.
		this.addClickListeners("reimportall","reimportselect");
	}
	
	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		if(btn.getKey().equals("reimportall")) {
			doImportAll();
		}else if(btn.getKey().equals("reimportselect")) {
			doImportSelect();
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// The target field starts hidden; propertyChanged shows it only while sync is ticked.
		this.getView().setVisible(false,"targetknl");
	}
	
	private void doImportAll() {
		// This only asks for confirmation; the job starts in confirmCallBack when callback id
		// "runall" comes back with Yes.
		this.getView().showConfirm(ResManager.loadKDString("全部重新导入会对当前知识库所有文档重新解析，耗时较长，确定全部重新导入吗?","KMReimportFormPlugin_0",AI_KM), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("runall", this));
	}
	
	private void doImportSelect() {
		DynamicObject km = (DynamicObject) this.getModel().getValue("knl");
		// Without a chosen knowledge base there is nothing to look up, so the action is silently
		// ignored.
		if(km==null) {
			return; 
		}
		String pageId=this.getPageCache().get(LISTVIEWPAGEID);
		if(pageId==null) {
			this.getView().showTipNotification("must be select knl.");
			return;
		}
		// The list was opened in this session, so its view is fetched by the cached page id to
		// reach its grid control.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if(view==null) {
			this.getView().showTipNotification("list view not exists.");
			return;
		}
		
		BillList billlistap = (BillList) view.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		if(selectedRows.size()==0) {
			this.getView().showTipNotification("no select rows");
			return;
		}
		
		KMManager kmManager = new KMManager(km.getLong("id"));
		
		//需要同步，判断目标知识库是否可用
		Boolean sync = (Boolean) getModel().getValue("sync");
		DynamicObject target = null;
		// A target is required when syncing and must differ from the source, because an equal id
		// would make the task overwrite the source in place instead of copying.
		if(sync) {
			target = (DynamicObject) getModel().getValue("targetknl");
			if(target==null) {
				this.getView().showTipNotification("please select target knl.");
				return;
			}
			if(target.getLong("id")==km.getLong("id")) {
				this.getView().showTipNotification("target knl can not be same as source knl.");
				return;
			}
		}
		
		//判断选择的分录是否不是暂存状态，若非暂存状态，提示重新导入只针对数据库中暂存状态的数据进行操作。
		List<Object> saveids = QueryServiceHelper.queryPrimaryKeys(kmManager.getKMEntityNumber(),
				new QFilter[] { new QFilter("status","!=","A"),new QFilter("id", "in",selectedRows.getPrimaryKeyValues()) },
				"id", selectedRows.size());
		// The query looks for selected ids whose status is not A, capped at the selection size.
		// Any hit refuses the whole run rather than importing part of the selection. Example: 3
		// rows selected with one in status B returns one id and stops here.
		if(saveids.size()>0) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择暂存的数据。","KMReimportFormPlugin_1",AI_KM));
			return;
		}
		
		Boolean needSplit = (Boolean) this.getModel().getValue("needSplit");
		
		// A null target is passed when not syncing; start then substitutes the source id, which
		// the task reads as overwrite-in-place.
		KMReimportTask.start(this,"runner",km.getLong("id"),target==null?null:target.getLong("id"),selectedRows.getPrimaryKeyValues(),needSplit);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		if(e.getProperty().getName().equals("knl")) {
			// Each change of knowledge base opens a fresh list and overwrites the cached page id.
			showKnlListView();
		}
		
		if(e.getProperty().getName().equals("sync")) {
			if((Boolean) this.getModel().getValue("sync")) {
				this.getView().setVisible(true,"targetknl");
			}else {
				this.getView().setVisible(false,"targetknl");
			}
		}
		
	}
	
	private void showKnlListView() {
		DynamicObject km = (DynamicObject) getModel().getValue("knl");
		if(km==null) {
			return;
		}
		this.getView().setVisible(false,"flexpanelap2");//隐藏配置区域
		
		KMManager kmManager = new KMManager(km.getLong("id"));
		// Opens the list of the base's own document entity, whose number comes from KMManager,
		// inside flexpanelap1 at full height instead of as a separate window.
		ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper
				.createShowListForm(kmManager.getKMEntityNumber(), true, 0, false);
		OpenStyle openStyle = listShowParameter.getOpenStyle();
		openStyle.setShowType(ShowType.InContainer);
		openStyle.setTargetKey("flexpanelap1");
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("100%");
		openStyle.setInlineStyleCss(styleCss);
		String pageID = listShowParameter.getPageId();
		// The nested plugin is attached by its binary class name, so moving or renaming
		// NoCloseListFormPlugin means changing this string too.
		listShowParameter.addCustPlugin("kd.ai.km.management.kmreimport.KMReimportFormPlugin$NoCloseListFormPlugin");
		// The page id is taken before showForm and cached so doImportSelect can find this list
		// later.
		getPageCache().put(LISTVIEWPAGEID, pageID);
		this.getView().showForm(listShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Only the job form opened by KMReimportTask.start carries the "runner" action id.
		if(evt.getActionId().equals("runner")) {
			Object returnData = evt.getReturnData();
			if(returnData instanceof Map) {
				Map<String,Object> returnDataMap=(Map<String, Object>) returnData;
				if(returnDataMap.containsKey("taskinfo")==false) {
					return;
				}
				String taskInfoStr = (String) returnDataMap.get("taskinfo");
				TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
				Map<String, Object> taskData = getTaskData(taskInfo);
				// cnt falls back to -1 and errors to empty when absent, matching the defaults
				// getTaskData builds when the task has no data.
				int count = taskData.get("cnt") == null ? -1 : Integer.parseInt(String.valueOf(taskData.get("cnt")));
				String errors = taskData.get("errors") == null ? "" : String.valueOf(taskData.get("errors"));
				String msg = "导入完成。%s文档.%s";
				this.getView().showSuccessNotification(String.format(msg, count,errors));
			}
		}
	}
	
	/**
	 * Returns the task's JSON data as a map, or a map with cnt -1 and empty errors when the data
	 * is blank.
	 */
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
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if(evt.getCallBackId().equals("runall")) {
			if(evt.getResult()==MessageBoxResult.Yes) {
				// Values are read at confirmation time, not when the button was pressed.
				DynamicObject km = (DynamicObject) getModel().getValue("knl");
				if(km==null) {
					return;
				}
				Boolean needSplit = (Boolean) this.getModel().getValue("needSplit");
				
				Boolean sync = (Boolean) getModel().getValue("sync");
				DynamicObject target = null;
				if(sync) {
					target = (DynamicObject) getModel().getValue("targetknl");
					if(target==null) {
						this.getView().showTipNotification("please select target knl.");
						return;
					}
					if(target.getLong("id")==km.getLong("id")) {
						this.getView().showTipNotification("target knl can not be same as source knl.");
						return;
					}
				}
				
				// Null ids tell the task to process every document in status A.
				KMReimportTask.start(this,"runner",km.getLong("id"),target==null?null:target.getLong("id"),null,needSplit);
			}
		}
	}
	
	/**
	 * Attached to the embedded list: it hides the list's close button and cancels every close
	 * attempt, so the list stays in its panel.
	 */
	public static class NoCloseListFormPlugin extends AbstractListPlugin{
		
		@Override
		public void afterBindData(EventObject e) {
			this.getView().setVisible(false,"tblclose");
		}
		
		@Override
		public void beforeClosed(BeforeClosedEvent e) {
			e.setCancel(true);
		}
		
	}
	
}

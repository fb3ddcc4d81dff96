/*
 * List page plugin that switches the bill list between a document form and its "_qa" counterpart
 * when the user changes tab, and keeps the custom filter across searches. tabSelected derives the
 * target form id, and changeBillView rebinds the list, toolbar and show parameters to that form,
 * recording the form shown in the page cache under "lastbill". click saves the custom filter
 * values to the page cache on each search, and filterContainerInit reads them back as column
 * defaults when the filter container initialises.
 */
package kd.ai.km.base;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

/**
 * 把页面的，tabap切换列表
 */
public class ChangeViewListPlugin extends AbstractFormPlugin
    implements TabSelectListener, FilterContainerInitListener, SearchClickListener {
    private static final Log logger = LogFactory.getLog(ChangeViewListPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The form must have controls keyed tabap, filtercontainerap and billlistap for these
        // casts and listeners.
        Tab tabap = getControl("tabap");
        tabap.addTabSelectListener(this);
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        filterContainer.addSearchClickListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        String billKey = ((ListView)getView()).getBillFormId();
        // On tabdoc, km_doc_qa becomes km_doc; on any other tab, km_doc becomes km_doc_qa; an id
        // already in the right form is kept.
        if ("tabdoc".equals(tabKey)) {
            if (billKey.endsWith("_qa")) {
                billKey =
                    billKey.substring(0, billKey.length() - 3);
            }
        }
        else {
            if (!billKey.endsWith("_qa")) {
                billKey += "_qa";
            }
        }
        changeBillView(billKey);
    }

    private void changeBillView(String newBillFormId) {
        BillList billList = getView().getControl("billlistap");
        // lastbill records the form set by the previous switch; before any switch, the bill list's
        // own form id is used.
        String billFormId = getPageCache().get("lastbill");
        if (billFormId == null) {
            billFormId = billList.getBillFormId();
        }
        // Selecting a tab whose form is already shown does nothing.
        if (billFormId.equals(newBillFormId)) {

            return;
        }
        // 根据动态单据类型对应的实体获取对应的视图，再设置billlist的菜单、单据类
        ListView listView = (ListView)this.getView();
        // The list control, its entity and the list view all move to the new form before its
        // default view is applied.
        billList.setBillFormId(newBillFormId);
        // 设置 entity
        billList.setEntityId(newBillFormId);
        // 设置新的listview
        listView.changeListView(newBillFormId);

        billList.setListViewDefaultView();

        // 修改listFormModel工具栏 ,获取列表工具栏  
        Map<String,Object> listToolBar = FormMetadataCache.getListToolBar(newBillFormId);
        // The id is overwritten so that the new toolbar metadata replaces the existing toolbarap
        // control.
        listToolBar.put("id", "toolbarap");
        this.getView().updateControlMetadata("toolbarap", listToolBar);
        // 更新列表显示参数中的单据
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // The show parameter is updated and re-cached so that later requests on this page use the
        // new form.
        formShowParameter.setBillFormId(newBillFormId);
        // 重新缓存表单显示参数
        this.getView().cacheFormShowParameter();
        // Stored only after the switch is applied; the refresh that follows loads the new form's
        // rows, and the selection from the previous form is then cleared.
        getPageCache().put("lastbill", newBillFormId);
        ((ListView)this.getView()).refresh();
        // 清除选中
        ((ListView)this.getView()).clearSelection();
    }

    /**
     * 过滤容器初始化时，按缓存的自定义过滤条件设置默认值
     *
     * @param evt 事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // Written by click; absent when the last search had no custom filter.
        String customFilter = getView().getPageCache().get("km_customfilter");
        if (customFilter != null) {
            List<Map<String, List<String>>> list =
                SerializationUtils.fromJsonStringToList(customFilter, Map.class);
            logger.info("{},{}", customFilter, list);
            for (Map<String, List<String>> map : list) {
                // FieldName and Compare are lists whose first element is used, or an empty string
                // when the list is empty.
                String fieldName = map.get("FieldName").isEmpty() ? "" : map.get("FieldName").get(0);
                String compare = map.get("Compare").isEmpty() ? "" : map.get("Compare").get(0);
                List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
                for (FilterColumn commonFilterColumn : commonFilterColumns) {
                    CommonFilterColumn filterColumn = (CommonFilterColumn)commonFilterColumn;
                    // Only the first common filter column with a matching field name gets the
                    // default, and then the inner loop stops.
                    if (filterColumn.getFilterFieldName().equals(fieldName)) {
                        // With no comparison, Value becomes the column's selected defaults,
                        // wrapped in a one-element array when it is not a collection; with a
                        // comparison, it is set as a constant default.
                        if (compare.isEmpty()) {
                            Object value = map.get("Value");
                            if (value instanceof Collection) {
                                filterColumn.setDefaultValues((List)value);
                            }
                            else {
                                filterColumn.setDefaultValues(new Object[] {value});
                            }
                        }
                        else {
                            filterColumn.setConstantDefaultValue(map.get("Value"));
                        }
                        break;
                    }
                }
            }

        }
    }

    /**
     * 搜索时，把自定义过滤条件存入页面缓存，没有则清除
     *
     * @param evt 事件
     */
    @Override
    public void click(SearchClickEvent evt) {
        Map<String, List<Map<String, List<Object>>>> filterValues = evt.getFilterValues();
        // Storing or removing on every search keeps the cache in step with the latest search, so a
        // search without a custom filter clears the restored defaults.
        if (filterValues.containsKey("customfilter")) {
            String customfilter = SerializationUtils.toJsonString(filterValues.get("customfilter"));
            logger.info(customfilter);
            getView().getPageCache().put("km_customfilter", customfilter);
        }
        else {
            getView().getPageCache().remove("km_customfilter");
        }
    }
}

/*
 * Backs a page for editing a tree of group records that belong to one organisation, for an entity
 * named by the form's custom parameters. A custom front-end control raises named events that
 * customEvent dispatches, and the plugin answers each one by pushing a map through
 * customControl.setData. Edits are staged in the page cache as one JSON object keyed by node id:
 * selectNode, saveDataToCache and propertyChanged keep it current, and doSaveData turns it into
 * updated or new entity rows. Editing an existing node is preceded by tryMutexLock, whose lock ids
 * are released after the update save or in destroy. A delete is confirmed first and is refused
 * while knowledge exists under the node.
 */
package kd.ai.km.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.km.service.KMDataService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.id.ID;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the list plugin base but works on form-model fields (combofield, the three mulbasedata
 * fields, radiogroupfield) that mirror the visibility settings of the node being edited.
 */
public class TemplateGroupTreeEditPlugin extends AbstractListPlugin {
    private final static Log log = LogFactory.getLog(TemplateGroupTreeEditPlugin.class);
    /**
     * Shared by all instances and used only by doNodeDelete, for the manager lookup, the knowledge
     * check and the subgroup ids.
     */
    private static final KMDataService kmDataService = KMDataService.create();
    /**
     * Column list for every load here; selectNode and doSaveData read visiblerange, the three tag
     * columns and effectivelogic from it, so any field they read must stay listed.
     */
    private static final String TREE_COLUMNS = "id,number,longnumber,name,level,parent,visiblerange," +
            "visiblerole_tag,visibleorg_tag,visibleuser_tag,effectivelogic";
    private static final String FLEX_PANEL_AP = "flexpanelap";
    private static final String FLEX_PANEL_NODATA = "flexpanelnodata";
    /**
     * Key holding a node's id inside each staged node object; the same id is that object's key in
     * the staged map.
     */
    private static final String NODE_KEY = "nodeKey";
    /**
     * Page-cache key of the staged map: node id to an object with nodeKey, type, langs,
     * combofield, radiogroupfield, the three multi-select id lists and, for new nodes, parentKey
     * and longNumber.
     */
    private static final String TREE_NODE_DATA_EDIT = "tree_node_data_edit";
    /**
     * Id of the node whose values the form shows; updateDataToCache writes form changes into that
     * node's staged entry.
     */
    private static final String CURRENT_TREE_NODE = "current_tree_node";
    private static final String MULBASEDATAUSER = "mulbasedatauser";
    private static final String COMBOFIELD = "combofield";
    private static final String MULBASEDATAROLE = "mulbasedatarole";
    private static final String MULBASEDATAORG = "mulbasedataorg";
    private static final String RADIOGROUPFIELD = "radiogroupfield";
    private static final String PUBLIC = "public";
    /**
     * This key and the next carry deleteNode's parameters across the confirm dialog to
     * doNodeDelete, which runs in a later request.
     */
    private static final String DELETE_NODE_ID = "detete_node_id";
    private static final String DELETE_NEW_DATA_NODE_ID = "detete_new_data_node_id";
    private static final String DELETE_NODE_CALL_BACK = "deleteNodeCallBack";
    private static final String GROUP_ENTITY = "groupEntity";
    /**
     * Entity columns that store the visible role, org and user ids as one comma-joined string.
     */
    public static final String VISIBLEROLE = "visiblerole_tag";
    public static final String VISIBLEORG = "visibleorg_tag";
    public static final String VISIBLEUSER = "visibleuser_tag";
    /**
     * Keys shared by front-end event parameters and staged node objects.
     */
    private static final String PARENT_KEY = "parentKey";
    private static final String PARENT_LONG_NUMBER = "parentLongNumber";
    private static final String LONG_NUMBER = "longNumber";
    /**
     * Comma-separated ids of the nodes this page has locked with tryMutexLock; destroy reads it to
     * release them.
     */
    private static final String MUTEX_LOCK_IDS = "mutex_lock_ids";

    /**
     * Only channel back to the front end. Several replies carry "time" set to the current millis,
     * so two otherwise equal replies still hold different values.
     */
    private CustomControl customControl;

    @Override
    public void initialize() {
        super.initialize();
        // Set here before any event handler runs, because every handler that answers the front end
        // uses it.
        this.customControl = this.getView().getControl("customcontrolap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit orgEdit = this.getControl(MULBASEDATAORG);
        // The org field may be absent from the layout; then no F7 listener is added.
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // Passes the custom param orgFuncId with the value "01" to the org selector
                    // each time it opens.
                    evt.getFormShowParameter().setCustomParam("orgFuncId","01");
                }
            });
        }
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The one startup payload: enabledLangs, treeNodes and, when found, longNumberDLM.
        Map<String, Object> data = new HashMap<>(8);
        // 多语维度
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        // Marks only the language whose number equals the request's language name as default; if
        // none matches, the front end gets the list with no default.
        for (EnabledLang enabledLang : enabledLangs) {
            if (enabledLang.number.equals(RequestContext.get().getLang().name())) {
                enabledLang.setIsDefault(true);
            } else {
                enabledLang.setIsDefault(false);
            }
        }
        data.put("enabledLangs", enabledLangs);
        // 树形维度
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String selectedId = (String) formShowParameter.getCustomParam("currentGroupId");
        List<GroupTreeNode> treeNodes = buildTreeNodes(formShowParameter);
        // 没有选中节点或没有节点时隐藏编辑面板，否则隐藏无数据面板
        if (StringUtils.isBlank(selectedId) || treeNodes.isEmpty()) {
            this.getView().setVisible(false, FLEX_PANEL_AP);
        } else {
            // The two visibility panels start hidden; selectNode shows them once a node is chosen
            // whose combofield is not public.
            this.getView().setVisible(false, FLEX_PANEL_NODATA, "flexpanelap3","flexpanelap6");
        }
        data.put("treeNodes", treeNodes);
        // 长编码分隔符
        String groupEntity = (String) formShowParameter.getCustomParam(GROUP_ENTITY);
        // Takes the delimiter from the first ParentBasedataProp declared directly on the main
        // entity; getTreeNodeId receives it back as longNumberDLM. With no such property the key
        // is never put.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(groupEntity);
        DataEntityPropertyCollection properties = type.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property.getParent() instanceof MainEntityType && property instanceof ParentBasedataProp) {
                data.put("longNumberDLM", ((ParentBasedataProp) property).getLongNumberDLM());
                break;
            }
        }
        customControl.setData(data);
    }

    /**
     * 构造前端构造树形结构的节点
     * @return 树形节点
     * @param formShowParameter
     */
    private List<GroupTreeNode> buildTreeNodes(FormShowParameter formShowParameter) {
        // Without a useOrg parameter no rows are loaded and the empty list makes
        // afterCreateNewData show the no-data panel.
        String groupEntity = (String) formShowParameter.getCustomParam(GROUP_ENTITY);
        String useOrg = (String) formShowParameter.getCustomParam("useOrg");
        if (StringUtils.isNotEmpty(useOrg)) {
            // useOrg must be numeric, or Long.parseLong throws. Only rows with status "C" and
            // enable "1" created in that org are loaded, newest first.
            QFilter groupFilter = new QFilter("createorg.id", "=", Long.parseLong(useOrg)); // 组织内的
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(groupEntity, TREE_COLUMNS,
                    new QFilter[]{groupFilter.and("status", "=", "C").and("enable", "=", "1")}, "createtime desc");
            return buildTreeData(dynamicObjects, (String) formShowParameter.getCustomParam("currentGroupId"));
        }
        return Collections.emptyList();
    }

    /**
     * 构造节点树，默认找各个层级的 parentId 为 0 的根节点
     * @param dynamicObjects 数据库中数据
     * @param selectedId 当前跳转的Id
     * @return 树形节点
     */
    private List<GroupTreeNode> buildTreeData(DynamicObject[] dynamicObjects, String selectedId) {
        // Two passes: create every node, then attach each to its loaded parent. The LinkedHashMap
        // keeps load order, so roots and siblings stay newest first. Example: rows 1 (parent 0), 2
        // (parent 1), 3 (parent 9, not loaded) give roots [1, 3] with 2 under 1.
        List<GroupTreeNode> treeNodes = new ArrayList<>(dynamicObjects.length);
        Map<String, GroupTreeNode> nodes = new LinkedHashMap<>(dynamicObjects.length);
        for (DynamicObject value : dynamicObjects) {
            GroupTreeNode node = new GroupTreeNode();
            String key = value.get("id") + "";
            node.setId(key);
            node.setKey(key);
            ILocaleString name = value.getLocaleString("name");
            // A row without a name yields a node with no text or name.
            if (name != null) {
                node.setText(name.getLocaleValue());
                // The cast needs the locale string to be an OrmLocaleValue, or a
                // ClassCastException is thrown.
                node.setName((OrmLocaleValue) name);
            }
            node.setParentid(value.getString("parent.id"));
            // At most the node equal to selectedId is marked; a null selectedId marks none.
            if (key.equals(selectedId)) {
                node.setSelected(true);
            }
            node.setLongNumber(value.getString("longnumber"));
            node.setVisiblerange(value.getString("visiblerange"));
            node.setChildren(new ArrayList<>());
            nodes.put(key, node);
        }
        for (Map.Entry<String, GroupTreeNode> entry : nodes.entrySet()) {
            GroupTreeNode value = entry.getValue();
            // A blank parent id or "0" marks a root. Children attach to their parent object in
            // place, so the loop order does not matter once every node has been created. A node
            // whose parent is not in the loaded set (another org, disabled or not audited, since
            // only enabled, audited rows of the current org are loaded) is shown as a root.
            if (StringUtils.isNotBlank(value.getParentid()) && !"0".equals(value.getParentid())
                    && nodes.containsKey(value.getParentid())) {
                GroupTreeNode parent = nodes.get(value.getParentid());
                parent.getChildren().add(value);
            } else {
                treeNodes.add(value);
            }
        }
        return treeNodes;
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event args are parsed as one JSON object; event names not listed below are ignored.
        String eventName = e.getEventName();
        JSONObject params = JSON.parseObject(e.getEventArgs());
        switch (eventName) {
            // 选中树节点
            case "selectNode":
                selectNode(params);
                break;
            // 新增树节点数据
            case "addTreeNodeData":
                addTreeNodeData(params);
                break;
            // 获取新的树节点Id
            case "getTreeNodeId":
                getTreeNodeId(params);
                break;
            // 尝试上锁
            case "tryMutexLock":
                tryMutexLock(params);
                break;
            // Only asks for confirmation here; the delete itself runs in confirmCallBack.
            case "deleteNode":
                deleteNode(params);
                break;
            case "saveData":
                doSaveData(params);
                break;
            case "showMsg":
                showMsg(params);
                break;
            default:
                break;
        }
    }

    private void showMsg(JSONObject params) {
        // Only the "warn" type is shown, as a tip; other types are ignored.
        if ("warn".equals(params.getString("type"))) {
            this.getView().showTipNotification(params.getString("text"));
        }
    }

    /**
     * First folds the front end's pending langValues (node id to langs) into the staged map as
     * "add" entries: an id already staged only gets its langs replaced, a new id becomes an add
     * entry with defaults. Then staged ids found in the database become updates and the rest
     * become inserts. Example: staged {10: edit, 20: add} with row 10 present saves 10 as an
     * update and inserts 20.
     */
    private void doSaveData(JSONObject params) {
        JSONObject jsonObject = params.getJSONObject("langValues");
        if (jsonObject != null && !jsonObject.isEmpty()) {
            for (String nodeKey : jsonObject.keySet()) {
                JSONObject saveData = new JSONObject();
                saveData.put("type", "add");
                saveData.put("langs", jsonObject.getJSONObject(nodeKey));
                saveData.put(NODE_KEY, nodeKey);
                saveDataToCache(saveData);
            }
        }
        String dataString = getPageCache().get(TREE_NODE_DATA_EDIT);
        if (StringUtils.isNotBlank(dataString)) {
            JSONObject data = JSON.parseObject(dataString);
            String groupEntity = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ENTITY);
            String useOrg = (String) this.getView().getFormShowParameter().getCustomParam("useOrg");

            List<DynamicObject> updateData = new ArrayList<>();
            List<DynamicObject> addData = new ArrayList<>();
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(4);
            // Every staged key must parse as a long; keys come from database ids or ID.genLongId.
            List<Long> nodeIds = data.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(groupEntity, TREE_COLUMNS,
                    new QFilter[]{new QFilter("id", "in", nodeIds)});
            for (DynamicObject value : dynamicObjects) {
                String key = value.get("id") + "";
                JSONObject object = data.getJSONObject(key);
                if (object != null) {
                    // Queues a release for the lock tryMutexLock took on this node when editing
                    // began.
                    buildMutexInfo(key, groupEntity, mutexRequireList);
                    // The empty type copies only the name, visibility fields and effectivelogic;
                    // id, number, parent and longnumber keep their loaded values.
                    buildDynamicObject(value, object, useOrg, "");
                    updateData.add(value);
                    // Removing the key keeps the next loop from inserting a row that already
                    // exists.
                    data.remove(key);
                }
            }
            for (String key : data.keySet()) {
                // 添加的
                JSONObject object = data.getJSONObject(key);
                // Entries whose id has no row are inserted only when typed add or addChild and
                // holding langs; others are dropped.
                if (!("add".equals(object.getString("type")) || "addChild".equals(object.getString("type")))) {
                    continue;
                }
                if (object.getJSONObject("langs") == null) {
                    continue;
                }
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(groupEntity);
                DynamicObject dynamicObject = new DynamicObject(type);
                buildDynamicObject(dynamicObject, object, useOrg, "add");
                addData.add(dynamicObject);
            }
            // Locks of updated rows are released after the update save. They were taken per node
            // by tryMutexLock when editing began; any other lock taken is released at destroy.
            if (!updateData.isEmpty()) {
                SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
                // 释放锁
                releaseMutexLock(mutexRequireList);
            }
            if (!addData.isEmpty()) {
                SaveServiceHelper.save(addData.toArray(new DynamicObject[0]));
            }
        }
        // Runs even when nothing was staged, so every saveData event closes the page.
        this.getView().returnDataToParent("dook");
        this.getView().close();
        // Refreshes the parent list so the saved tree shows there, sending its actions through
        // this view.
        final IFormView parentView = this.getView().getParentView();
        parentView.updateView();
        this.getView().sendFormAction(parentView);
    }

    private void deleteNode(JSONObject params) {
        // The event params must carry "id" and a "newDataKey" array; both are kept as strings in
        // the page cache.
        getPageCache().put(DELETE_NODE_ID, params.getString("id"));
        getPageCache().put(DELETE_NEW_DATA_NODE_ID, params.getJSONArray("newDataKey").toJSONString());
        this.getView().showConfirm(ResManager.loadKDString("删除选中的树节点后将无法恢复，确定要删除该记录吗？",
                        "TemplateGroupTreeEditPlugin_0", "ai-km", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_NODE_CALL_BACK));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Whatever the answer, the front end gets a reply with "time"; "delete" is 1 only when
        // doNodeDelete reached the database delete.
        if (DELETE_NODE_CALL_BACK.equals(event.getCallBackId())) {
            Map<String, Object> data = new HashMap<>(8);
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                doNodeDelete(data);
            }
            data.put("time", System.currentTimeMillis());
            customControl.setData(data);
        }
    }

    /**
     * 删除当前的树节点，如果是子目录，则删除所有的子节点
     * @param data
     */
    private void doNodeDelete(Map<String, Object> data) {
        String deleteId = getPageCache().get(DELETE_NODE_ID);
        String groupEntity = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ENTITY);
        DynamicObject managerEntity = kmDataService.getManagerByGroupEntityNumber(groupEntity);
        // The manager entity's number scopes the knowledge check. When knowledge exists, the
        // method returns with the staged map and the database unchanged.
        boolean knowledgeExists = kmDataService.isKnlExsit(managerEntity.getString("number"), Long.parseLong(deleteId));
        if (knowledgeExists) {
            this.getView().showTipNotification(ResManager.loadKDString("该目录下存在相关知识，不能删除。",
                    "TemplateGroupTreeEditPlugin_1", "ai-km", new Object[0]));
            return;
        }
        List<Long> allSubGroupIds = kmDataService.getAllSubGroupIds(groupEntity, Long.parseLong(deleteId));
        // 缓存中的新增的删除
        String treeNodeDataEdit = getPageCache().get(TREE_NODE_DATA_EDIT);
        // Drops the staged entries of the newDataKey ids and of the deleted node, so doSaveData
        // neither inserts nor updates them; an unsaved node has no row, so dropping its entry is
        // what removes it.
        if (!StringUtils.isBlank(treeNodeDataEdit)) {
            JSONObject jsonObject = JSON.parseObject(treeNodeDataEdit);
            String newDataKeys =  getPageCache().get(DELETE_NEW_DATA_NODE_ID);
            JSONArray jsonArray = JSON.parseArray(newDataKeys);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (Object o : jsonArray) {
                    jsonObject.remove(o + "");
                }
            }
            jsonObject.remove(deleteId);
            getPageCache().put(TREE_NODE_DATA_EDIT, jsonObject.toJSONString());
        }
        // Deletes every row whose id is in the list from getAllSubGroupIds for the node.
        DeleteServiceHelper.delete(groupEntity, new QFilter[] {new QFilter("id", "in", allSubGroupIds)});
        data.put("delete", 1);
    }

    private void tryMutexLock(JSONObject params) {
        // Takes a "modify" lock on the node for the group entity. On failure the message
        // MutexHelper wrote into the builder is shown; on success the id is appended to
        // MUTEX_LOCK_IDS, and locking the same id twice appends it twice.
        String id = params.getString("id");
        // 上锁
        MutexLockInfo mutexLockInfo = new MutexLockInfo();
        String groupEntity = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ENTITY);
        mutexLockInfo.setEntityNumber(groupEntity);
        mutexLockInfo.setDataObjId(id);
        mutexLockInfo.setDataObjNumber(id);
        mutexLockInfo.setOperationKey("modify");
        StringBuilder builder = new StringBuilder();
        boolean required = MutexHelper.require(mutexLockInfo, builder);
        if (!required) {
            this.getView().showMessage(builder.toString());
        } else {
            String lockIds = getPageCache().get(MUTEX_LOCK_IDS);
            getPageCache().put(MUTEX_LOCK_IDS, StringUtils.isBlank(lockIds) ? id : lockIds + "," + id);
        }
        Map<String, Object> data = new HashMap<>(8);
        // The front end receives the result in "required" either way.
        data.put("required", required);
        data.put("time", System.currentTimeMillis());
        customControl.setData(data);
    }

    private void getTreeNodeId(JSONObject param) {
        // The generated id is the node's key now and, in buildDynamicObject, its entity id and
        // number.
        String currentId = ID.genLongId() + "";
        getPageCache().put(CURRENT_TREE_NODE, currentId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "add");
        jsonObject.put(NODE_KEY, currentId);
        if (StringUtils.isNotBlank(param.getString(PARENT_KEY))) {
            jsonObject.put(PARENT_KEY, param.getString(PARENT_KEY));
        }
        StringBuilder builder = new StringBuilder();
        // The long number is the parent's long number, the delimiter and the new id; without a
        // parent long number it is the id alone. Example: parent "100", delimiter ".", id 205 give
        // "100.205"; a root gives "205".
        if (StringUtils.isNotBlank(param.getString(PARENT_LONG_NUMBER))) {
            builder.append(param.getString(PARENT_LONG_NUMBER)).append(param.getString("longNumberDLM"));
        }
        builder.append(currentId);
        jsonObject.put(LONG_NUMBER, builder.toString());
        // Stages an add entry; as a new key it gets combofield public and radiogroupfield "2" by
        // default.
        saveDataToCache(jsonObject);
        getPageCache().put(CURRENT_TREE_NODE, currentId);
        Map<String, Object> data = new HashMap<>(8);
        data.put("treeNodeId", currentId);
        data.put(LONG_NUMBER, builder.toString());
        customControl.setData(data);
    }

    private void addTreeNodeData(JSONObject eventArgs) {
        // 没有多语名称时填充默认内容，否则设置名称并缓存
        if (eventArgs.isEmpty() || eventArgs.getJSONObject("langs").isEmpty()) {
            this.getModel().setValue(COMBOFIELD, PUBLIC);
            this.getModel().setValue(MULBASEDATAROLE, null);
            this.getModel().setValue(MULBASEDATAUSER, null);
            this.getModel().setValue(MULBASEDATAORG, null);
            this.getModel().setValue(RADIOGROUPFIELD, "2");
            this.getView().setVisible(false, FLEX_PANEL_NODATA);
            this.getView().setVisible(true, FLEX_PANEL_AP);
        } else {
            JSONObject langs = eventArgs.getJSONObject("langs");
            // The label shows the name in the platform default language, not the request language.
            String name = Lang.defaultLang().name();
            setLabelName(langs.getString(name));
            saveDataToCache(eventArgs);
        }
    }

    /**
     * 将数据缓存
     * @param eventArgs 数据
     */
    private void saveDataToCache(JSONObject eventArgs) {
        // Starts from public, which is what the front end receives when an edit targets an
        // unstaged node.
        String visiblerange = PUBLIC;
        switch (eventArgs.getString("type")) {
            // The add case falls through into addChild, so both types share one path.
            case "add":
                // 添加
            case "addChild":
                JSONObject jsonObject = getJSONObjectByCache();
                JSONObject data = jsonObject.getJSONObject(eventArgs.getString(NODE_KEY));
                // A staged node only has its langs replaced; its other fields and its combofield
                // answer stay as staged.
                if (data != null) {
                    data.put("langs", eventArgs.get("langs"));
                    visiblerange = data.getString(COMBOFIELD);
                } else {
                    // 默认填充
                    eventArgs.put(COMBOFIELD, visiblerange);
                    eventArgs.put(RADIOGROUPFIELD, "2");
                    // A new entry stores the whole event object, so parentKey and longNumber from
                    // getTreeNodeId are kept alongside the defaults.
                    jsonObject.put(eventArgs.getString(NODE_KEY), eventArgs);
                }
                // key 为id,value 为表单中的字段
                getPageCache().put(TREE_NODE_DATA_EDIT, jsonObject.toJSONString());
                break;
            // An edit updates only an already staged node; for an unknown id nothing is written.
            case "edit":
                JSONObject nodeDataEdit = getJSONObjectByCache();
                JSONObject object = nodeDataEdit.getJSONObject(eventArgs.getString(NODE_KEY));
                if (object != null) {
                    object.put("langs", eventArgs.get("langs"));
                    visiblerange = object.getString(COMBOFIELD);
                    nodeDataEdit.put(eventArgs.getString(NODE_KEY), object);
                    getPageCache().put(TREE_NODE_DATA_EDIT, nodeDataEdit.toJSONString());
                }
                break;
            default:
                break;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("visiblerange", visiblerange);
        map.put("time", System.currentTimeMillis());
        customControl.setData(map);
        // The node becomes current in every case, including ignored edits.
        getPageCache().put(CURRENT_TREE_NODE, eventArgs.getString(NODE_KEY));
    }

    /**
     * Each call parses a fresh object, so a caller's changes persist only once it writes the
     * object back to the cache.
     */
    private JSONObject getJSONObjectByCache() {
        String treeNodeDataEdit = getPageCache().get(TREE_NODE_DATA_EDIT);
        JSONObject json = new JSONObject();
        if (StringUtils.isNotBlank(treeNodeDataEdit)) {
            json = JSON.parseObject(treeNodeDataEdit);
        }
        return json;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case COMBOFIELD:
                // Only the first entry of the change set is read.
                Object visibleRange = e.getChangeSet()[0].getNewValue();
                // 公开是不显示三个字段
                this.getView().setVisible(!PUBLIC.equals(visibleRange), "flexpanelap3","flexpanelap6");
                this.getView().updateView();
                updateDataToCache(e, name);
                break;
            case MULBASEDATAUSER:
            case MULBASEDATAORG:
            case MULBASEDATAROLE:
                // 多选的要转换下
            case RADIOGROUPFIELD:
                updateDataToCache(e, name);
                break;
            default:
                break;
        }
    }

    private void updateDataToCache(PropertyChangedArgs e, String name) {
        // Changes are dropped when no node is current or nothing is staged; otherwise the current
        // node must already have a staged entry.
        String currentKey = getPageCache().get(CURRENT_TREE_NODE);
        if (StringUtils.isBlank(currentKey)) {
            return;
        }
        String data = getPageCache().get(TREE_NODE_DATA_EDIT);
        if (StringUtils.isBlank(data)) {
            return;
        }
        JSONObject dataObj = JSON.parseObject(data);
        JSONObject object = dataObj.getJSONObject(currentKey);
        Object newValue = e.getChangeSet()[0].getNewValue();
        putValueToCache(newValue, object, name, dataObj, currentKey);
    }

    /**
     * 根据不同的类型，将从表单中获取的值存储到缓存中
     * @param newValue 表单中获取的值
     * @param object 缓存中的数据
     * @param name 字段的名称
     * @param dataObj
     * @param currentKey
     */
    private void putValueToCache(Object newValue, JSONObject object, String name, JSONObject dataObj, String currentKey) {
        // Stores, for each row of the multi-select, the value at index 2 as a string, skipping
        // nulls. Any other value type, null included, leaves the cached field as it was.
        if (newValue instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) newValue;
            List<String> ids = collection.stream().map(v -> v.get(2) != null ? v.get(2).toString() : null)
                    .filter(Objects::nonNull).collect(Collectors.toList());
            object.put(name, ids);
        }
        if (newValue instanceof String) {
            object.put(name, newValue);
        }
        dataObj.put(currentKey, object);
        getPageCache().put(TREE_NODE_DATA_EDIT, dataObj.toJSONString());
    }

    /**
     * 选中树节点
     * @param eventArgs key
     */
    private void selectNode(JSONObject eventArgs) {
        // Prefers the staged entry for the key, so a node selected again shows its unsaved edits
        // instead of the database row.
        this.getView().setVisible(true, FLEX_PANEL_AP);
        this.getView().setVisible(false, FLEX_PANEL_NODATA);
        String key = eventArgs.getString("key");
        getPageCache().put(CURRENT_TREE_NODE, key);
        String groupEntity = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ENTITY);
        String treeNodeDataEdit = getPageCache().get(TREE_NODE_DATA_EDIT);
        JSONObject current = null;
        JSONObject data = null;
        if (StringUtils.isNotBlank(treeNodeDataEdit)) {
            data = JSON.parseObject(treeNodeDataEdit);
            current = data.getJSONObject(key);
        }
        if (current == null) {
            // An unstaged key must be numeric. If no row is found, the method returns with the
            // panels shown and the node current, leaving the form values as they were.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(groupEntity,
                    TREE_COLUMNS,
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(key))});
            if (dynamicObject == null) {
                return;
            }
            current = new JSONObject();
            current.put(NODE_KEY, dynamicObject.getLong("id") + "");
            current.put(PARENT_KEY, dynamicObject.getLong("parent.id") + "");
            current.put("langs", dynamicObject.getLocaleString("name"));
            // Rows loaded here are typed edit, which doSaveData turns into updates.
            current.put("type", "edit");
            current.put(COMBOFIELD, dynamicObject.getString("visiblerange"));
            // Tag columns are split into arrays, e.g. "5,7" becomes ["5","7"], the form
            // buildDynamicObject joins back.
            String role = dynamicObject.getString(VISIBLEROLE);
            if (StringUtils.isNotBlank(role)) {
                String[] split = role.split(",");
                current.put(MULBASEDATAROLE, split);
            }
            String orgTag = dynamicObject.getString(VISIBLEORG);
            if (StringUtils.isNotBlank(orgTag)) {
                String[] split = orgTag.split(",");
                current.put(MULBASEDATAORG, split);
            }
            String userTag = dynamicObject.getString(VISIBLEUSER);
            if (StringUtils.isNotBlank(userTag)) {
                String[] split = userTag.split(",");
                current.put(MULBASEDATAUSER, split);
            }
            current.put(RADIOGROUPFIELD, dynamicObject.getString("effectivelogic"));
            if (data == null) {
                data = new JSONObject();
            }
            data.put(key, current);
            getPageCache().put(TREE_NODE_DATA_EDIT, data.toJSONString());
        }
        // 公开是不显示三个字段
        this.getView().setVisible(!PUBLIC.equals(current.getString(COMBOFIELD)), "flexpanelap3", "flexpanelap6");
        // 设置名字
        setLabelName(eventArgs.getString("text"));
        this.getModel().setValue(COMBOFIELD, current.getString(COMBOFIELD));
        // 可见角色
        setRoleValue(current);
        // 可见人员
        setUserValue(current);
        // 可见组织
        setOrgValue(current);
        // 生效逻辑
        this.getModel().setValue(RADIOGROUPFIELD, current.getString(RADIOGROUPFIELD));
    }

    private void setUserValue(JSONObject current) {
        JSONArray mulbasedatauser = current.getJSONArray(MULBASEDATAUSER);
        if (mulbasedatauser != null) {
            // User ids are parsed to longs before they reach the model; a non-numeric id throws
            // NumberFormatException.
            Object[] array = mulbasedatauser.stream().map(v -> Long.parseLong(v + ""))
                    .toArray();
            this.getModel().setValue(MULBASEDATAUSER, array);
        } else {
            this.getModel().setValue(MULBASEDATAUSER, null);
        }
    }

    private void setOrgValue(JSONObject current) {
        JSONArray mulbasedataorg = current.getJSONArray(MULBASEDATAORG);
        if (mulbasedataorg != null) {
            // Org ids are parsed to longs the same way as user ids.
            Object[] array = mulbasedataorg.stream().map(v -> Long.parseLong(v + ""))
                    .toArray();
            this.getModel().setValue(MULBASEDATAORG, array);
        } else {
            this.getModel().setValue(MULBASEDATAORG, null);
        }
    }

    private void setRoleValue(JSONObject current) {
        JSONArray mulbasedatarole = current.getJSONArray(MULBASEDATAROLE);
        if (mulbasedatarole != null) {
            // Role values are passed on as they were staged, without parsing.
            Object[] array = mulbasedatarole.toArray();
            this.getModel().setValue(MULBASEDATAROLE, array);
        } else {
            this.getModel().setValue(MULBASEDATAROLE, null);
        }
    }

    /**
     * 设置标签的内容，跟树节点的一样
     * @param name 树节点的名称
     */
    private void setLabelName(String name) {
        String text = name;
        // A blank name falls back to the "TemplateGroupTreeEditPlugin_2" resource text.
        if (StringUtils.isBlank(text)) {
            text = ResManager.loadKDString("创建目录","TemplateGroupTreeEditPlugin_2", "ai-km", new Object[0]);
        }
        Label groupLabel = this.getControl("grouplabel");
        groupLabel.setText(text);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The dook operation saves nothing itself; it tells the front end to save, and the
        // server-side save runs in doSaveData when a saveData event arrives.
        if ("dook".equals(operateKey)) {
            // 通知前端保存
            Map<String, Object> params = new HashMap<>(4);
            params.put("doSave", true);
            customControl.setData(params);
        }
    }

    /**
     * Releases the locks this page took, whether the form is closed with or without saving, or
     * after a locked node is deleted.
     */
    @Override
    public void destroy() {
        super.destroy();
        String lockIds = getPageCache().get(MUTEX_LOCK_IDS);
        // Rebuilds release parameters for each cached id. doSaveData does not clear
        // MUTEX_LOCK_IDS, so ids released there are passed to batchRelease again here.
        if (StringUtils.isNotBlank(lockIds)) {
            String groupEntity = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ENTITY);
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(4);
            for (String id : lockIds.split(",")) {
                buildMutexInfo(id, groupEntity, mutexRequireList);
            }
            releaseMutexLock(mutexRequireList);
        }
    }

    /**
     * 释放掉对应的锁
     * @param mutexRequireList 上锁保存下来的参数
     */
    private void releaseMutexLock(List<Map<String, Object>> mutexRequireList) {
        // A failed release is only logged, so the locks stay held until the platform frees them.
        try (DataMutex dm = DataMutex.create()) {
            // Each map must name the same dataObjId, entityKey and operationKey the lock was taken
            // with.
            dm.batchRelease(mutexRequireList);
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    /**
     * 保存锁的信息
     * @param key
     * @param groupEntity
     * @param mutexRequireList
     */
    private static void buildMutexInfo(String key, String groupEntity, List<Map<String, Object>> mutexRequireList) {
        // Uses operationKey "modify", matching tryMutexLock, so the release targets that lock.
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", key);
        requireParam.put("entityKey", groupEntity);
        requireParam.put("operationKey", "modify");
        mutexRequireList.add(requireParam);
    }

    /**
     *  构造dynamicObject
     * @param dynamicObject 查询结果
     * @param object 编辑结果
     * @param useOrg 所属组织
     * @param type 编辑状态
     */
    private static void buildDynamicObject(DynamicObject dynamicObject, JSONObject object, String useOrg, String type) {
        // Only new rows get identity fields: id and number both from nodeKey, status "C", enable
        // "1", the current user as creator, useOrg as create org, the staged long number, and a
        // parent that defaults to 0 for a root, the value buildTreeData reads as a root.
        if ("add".equals(type)) {
            dynamicObject.set("number", object.get(NODE_KEY));
            dynamicObject.set("id", Long.parseLong(object.getString(NODE_KEY)));
            dynamicObject.set("status", "C");
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createorg", Long.parseLong(useOrg));
            dynamicObject.set("enable", "1");
            dynamicObject.set("longnumber", object.getString(LONG_NUMBER));
            String parentKey = object.getString(PARENT_KEY);
            if (StringUtils.isBlank(parentKey)) {
                parentKey = "0";
            }
            dynamicObject.set("parent", Long.parseLong(parentKey));
        }
        // Name, visible range and effectivelogic are always overwritten from the staged entry.
        dynamicObject.set("name", object.get("langs"));
        dynamicObject.set("visiblerange", object.getString(COMBOFIELD));
        JSONArray mulbasedatarole = object.getJSONArray(MULBASEDATAROLE);
        // An absent list leaves that tag column as loaded; a present one is joined with commas,
        // e.g. ["5","7"] gives "5,7", the form selectNode splits.
        if (mulbasedatarole != null) {
            List<String> roles = mulbasedatarole.stream().map(String::valueOf).collect(Collectors.toList());
            dynamicObject.set(VISIBLEROLE, String.join(",", roles));
        }
        JSONArray mulbasedataorg = object.getJSONArray(MULBASEDATAORG);
        if (mulbasedataorg != null) {
            List<String> orgs = mulbasedataorg.stream().map(String::valueOf).collect(Collectors.toList());
            dynamicObject.set(VISIBLEORG, String.join(",", orgs));
        }
        JSONArray mulbasedatauser = object.getJSONArray(MULBASEDATAUSER);
        if (mulbasedatauser != null) {
            List<String> users = mulbasedatauser.stream().map(String::valueOf).collect(Collectors.toList());
            dynamicObject.set(VISIBLEUSER, String.join(",", users));
        }
        dynamicObject.set("effectivelogic", object.get(RADIOGROUPFIELD));
    }
}

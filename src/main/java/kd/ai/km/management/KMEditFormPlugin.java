/*
 * Backs the edit form for one knowledge base manager record, whose id arrives as the custom
 * parameter manager_id. When the form data is created, the record's basic fields and its eight
 * user and role permission lists are copied into the model, and the loaded permission lists are
 * stored as a JSON snapshot in the page cache. On the save button, beforeClick checks an edit
 * permission item first. click then calls assignPermToKnowledgeEntity, which updates permission
 * strategies on the knowledge and QA entities inside a new transaction by diffing the model
 * against that snapshot. It next calls saveKMManager, which writes the record's fields, permission
 * tags and name and saves it. The snapshot must already exist when save runs, and F7 listeners cap
 * how many entries each permission field keeps.
 */
package kd.ai.km.management;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.ai.km.base.KMDesignerData;
import kd.ai.km.management.model.PermAssign;
import kd.ai.km.management.model.PermData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>知识库管理编辑页插件
 *
 */
public class KMEditFormPlugin extends AbstractFormPlugin {
    private static final Logger log = LoggerFactory.getLogger(KMEditFormPlugin.class);
    /**
     * Resource project key passed to every ResManager.loadKDString call here, together with the
     * KMEditFormPlugin_n resource ids.
     */
    private static final String SYSTEM = "ai-km";
    // 知识库管理实体
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";

    // 按钮标识
    private static final String BTN_SAVE = "btnok";


    // 基础信息字段标识
    // 知识库名称字段标识
    private static final String FIELD_NAME = "knowledge_name";
    // 知识库编码字段标识
    private static final String FIELD_NUMBER = "knowledge_number";
    // 知识库描述字段标识
    private static final String FIELD_DESC = "knowledge_desc";
    // 知识库分组字段标识
    private static final String FIELD_GROUP = "knowledge_group";
    // 启用数据权限字段标识
    private static final String FIELD_ENABLE_PERM = "enable_perm";

    // 知识库图片字段标识
    private static final String FIELD_IMAGE = "knowledge_image";


    // 从主界面传递过来的参数标识
    // 知识库管理ID
    private static final String PARAM_MANAGER_ID = "manager_id";

    // 权限项编码-授权
    private static final String PERM_ITEM_AUTH = "4S69XB/TDL5N";

    // 设置管理员最大人员数量
    private static final int PERM_USER_LIMIT = 100;
    // 设置管理员的角色最大数量
    private static final int PERM_ROLE_LIMIT = 100;

    /**
     * BTN_SAVE is registered once and receives both beforeClick and click, so the permission check
     * runs before the save logic. The second call attaches an after-F7 size limit to each of the
     * eight permission fields.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册界面控件事件
        this.addClickListeners(BTN_SAVE);
        // 监听内置数据权限选择事件
        this.addAfterPermF7SelectListener();
    }

    /**
     * Runs when the form's data is created. loadKMInfo throws KDBizException if the manager id is
     * blank or no record matches, so the model is never filled with partial data.
     */
    @SuppressWarnings("unused")
    public void afterCreateNewData(EventObject e) {
        // 加载数据
        this.loadKMInfo();
    }

    /**
     * Checks PERM_ITEM_AUTH for the current user in the form's app against the manager entity.
     */
    @SuppressWarnings("unused")
    public void afterBindData(EventObject e) {
        // 判断是否有授权权限，无则禁用权限设置面板
        boolean hasAuthPerm = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(),
                ENTITY_KM_MANAGER, PERM_ITEM_AUTH);
        if (!hasAuthPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("无“知识库管理”的“授权”权限，不能修改权限。", "KMEditFormPlugin_2", SYSTEM));
            // Only the container with this key is disabled; the basic information fields stay
            // editable.
            this.getView().setEnable(false, "flexpanelap_right_5");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 当切换开启数据权限时从无到有：判断为空，填默认当前用户管理员权限；
        IDataEntityProperty property = e.getProperty();
        // Only changes to the enable switch are handled; every other property change is ignored.
        if (FIELD_ENABLE_PERM.equals(property.getName())) {
            // Only the first change-set entry is read. Example: turning the switch on while all
            // eight user and role lists are empty sets perm_admin_user to [currentUserId]. If any
            // role is already picked, the lists are left unchanged.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            PermData permData = PermData.fromModel(this.getModel());
            if (oldValue != newValue && Boolean.TRUE.equals(newValue) && permData.isAllEmpty()) {
                this.getModel().setValue("perm_admin_user",
                        Collections.singletonList(RequestContext.get().getCurrUserId()).toArray());
            }
        }
    }

    /**
     * Runs before click for the same button. Setting cancel stops click from running, so no
     * strategy or record write happens without this permission item.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (BTN_SAVE.equals(key)) {
                // 判断是否有权限
                boolean hasEditPerm = PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(),
                        ENTITY_KM_MANAGER, "4715a0df000000ac");
                if (!hasEditPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“知识库管理”的“修改”权限，请联系管理员。", "KMEditFormPlugin_3", SYSTEM));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (BTN_SAVE.equals(key)) {
                // Strategies are assigned before the record is saved. If assignment throws,
                // saveKMManager is not reached and the record keeps its old values.
                this.assignPermToKnowledgeEntity();
                // 保存知识库管理至数据库
                this.saveKMManager();

                // 保存成功，提示客户
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                // The success tip goes to the parent view, because this form is closed a few lines
                // later.
                IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                parentView.showSuccessNotification(ResManager.loadKDString("知识库保存成功。", "KMEditFormPlugin_0", SYSTEM));

                // 告知父界面
                this.getView().sendFormAction(parentView);
                // Closing comes last, after the parent view has been notified and its actions have
                // been sent.
                this.getView().close();
            }
        }
    }

    /**
     * Reloads the record by id instead of reusing the copy read in loadKMInfo. Only picture, desc,
     * authorizestatus, the eight tag fields and name are changed on it. Number and group are never
     * written back.
     */
    private void saveKMManager() {
        // 实体类型
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(ENTITY_KM_MANAGER);
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(
                this.getView().getFormShowParameter().getCustomParam(PARAM_MANAGER_ID), managerType);
        // 保存知识库封面
        managerData.set("picturefield", this.getModel().getValue(FIELD_IMAGE));
        // 保存知识库描述
        managerData.set("desc", this.getModel().getValue(FIELD_DESC));

        // 保存数据权限
        // 是否启用数据权限
        boolean enablePerm = (boolean) this.getModel().getValue(FIELD_ENABLE_PERM);
        int authorizeStatus = managerData.getInt("authorizestatus");
        // authorizestatus holds 0 for off, 1 for on with all lists empty, and 2 for on with at
        // least one entry, so any non-zero value counts as enabled.
        boolean oldEnablePerm = authorizeStatus != 0;
        PermData permData = PermData.fromModel(this.getModel());
        // 权限开关或名称变化时更新权限、名称并同步设计器数据
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FIELD_NAME);
        ILocaleString oldName = managerData.getLocaleString("name");
        // Permission tags, the name and the designer data are written when the switch or the name
        // changed, or while permission stays on, so edited lists are kept. With permission off and
        // the name unchanged, just desc and the image are saved.
        if (oldEnablePerm != enablePerm || enablePerm || isLocaleStringChanged(name, oldName)) {
            // Cases: off to on writes the tags from the model. On to off writes all eight tags
            // from empty lists and sets status 0. On to on rewrites the tags from the model. Off
            // to off with a changed name matches no branch, so only the name and designer data are
            // updated.
            if (!oldEnablePerm && enablePerm) {
                // 从无到有，保存设置数据
                managerData.set("authorizestatus", permData.isAllEmpty() ? 1 : 2);
                this.setManagerPermissions(managerData, permData);
            } else if (oldEnablePerm && !enablePerm) {
                // 从有到无，清空权限数据
                managerData.set("authorizestatus", 0);
                this.setManagerPermissions(managerData,
                        new PermData(new ArrayList<>(0), new ArrayList<>(0), new ArrayList<>(0), new ArrayList<>(0),
                                new ArrayList<>(0), new ArrayList<>(0), new ArrayList<>(0), new ArrayList<>(0)));
            } else if (oldEnablePerm) {
                // 原先是有权限，状态不变，变更保存
                managerData.set("authorizestatus", permData.isAllEmpty() ? 1 : 2);
                // Status is recomputed on every save while enabled. Example: old status 2, with
                // every list cleared in the form, gives status 1 and empty tags.
                this.setManagerPermissions(managerData, permData);
            }

            // 保存名称
            managerData.set("name", name);
            // The designer data is updated with the record number, the new switch value and the
            // name converted from its locale map. This runs inside the same condition as the name
            // write.
            KMDesignerData.modify(managerData.getString("number"), enablePerm, LocaleString.fromMap(name));
        }
        // Runs on every path, so desc and the image are saved even when the block above is
        // skipped.
        SaveServiceHelper.save(new DynamicObject[]{managerData});
    }

    /**
     * Fills the model from the stored record. Both a blank id and a missing record raise the same
     * localized KDBizException.
     */
    private void loadKMInfo() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object managerId = fsp.getCustomParam(PARAM_MANAGER_ID);
        if (StringUtils.isBlank(managerId)) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "KMEditFormPlugin_1", SYSTEM));
        }

        // 实体类型
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(ENTITY_KM_MANAGER);
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);
        if (null == managerData) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "KMEditFormPlugin_1", SYSTEM));
        }

        // 填充基础信息
        this.getModel().setValue(FIELD_NAME, managerData.get("name"));
        this.getModel().setValue(FIELD_NUMBER, managerData.get("number"));
        this.getModel().setValue(FIELD_DESC, managerData.get("desc"));
        this.getModel().setValue(FIELD_GROUP, managerData.get("group"));
        // Both 1 and 2 show as enabled. Only 0 leaves the switch unchecked.
        this.getModel().setValue(FIELD_ENABLE_PERM, managerData.getInt("authorizestatus") != 0);
        this.getModel().setValue(FIELD_IMAGE, managerData.get("picturefield"));

        // 填充数据权限
        PermData permData = PermData.fromDynamicObject(managerData);
        // Multi-basedata fields are set from arrays of ids, which PermData.fromDynamicObject
        // parses out of the record's tag fields.
        this.getModel().setValue("perm_admin_user", permData.getAdminUsers().toArray());
        this.getModel().setValue("perm_edit_user", permData.getEditUsers().toArray());
        this.getModel().setValue("perm_audit_user", permData.getAuditUsers().toArray());
        this.getModel().setValue("perm_view_user", permData.getViewUsers().toArray());
        this.getModel().setValue("perm_admin_role", permData.getAdminRoles().toArray());
        this.getModel().setValue("perm_edit_role", permData.getEditRoles().toArray());
        this.getModel().setValue("perm_audit_role", permData.getAuditRoles().toArray());
        this.getModel().setValue("perm_view_role", permData.getViewRoles().toArray());

        // 保存数据权限到页面缓存，保存时与当前数据比较，找出需要收回的项
        setPermissionDataToCache(managerData);
    }

    // 接收要设置的数据对象与权限数据对象
    private void setManagerPermissions(DynamicObject managerData, PermData permData) {
        // 管理员人员权限
        managerData.set("adminuser_tag", PermData.convertToString(permData.getAdminUsers()));
        // 管理员角色权限
        managerData.set("adminrole_tag", PermData.convertToString(permData.getAdminRoles()));
        // 编辑人员权限
        managerData.set("edituser_tag", PermData.convertToString(permData.getEditUsers()));
        // 编辑角色权限
        managerData.set("editrole_tag", PermData.convertToString(permData.getEditRoles()));
        // 审核人员权限
        managerData.set("audituser_tag", PermData.convertToString(permData.getAuditUsers()));
        // 审核角色权限
        managerData.set("auditrole_tag", PermData.convertToString(permData.getAuditRoles()));
        // 查看人员权限
        managerData.set("viewuser_tag", PermData.convertToString(permData.getViewUsers()));
        //查看角色权限
        managerData.set("viewrole_tag", PermData.convertToString(permData.getViewRoles()));
    }

    /**
     * 将权限数据保存到当前界面的本地缓存中
     *
     * @param managerData 知识库管理对象
     */
    private void setPermissionDataToCache(DynamicObject managerData) {
        // 创建权限数据对象
        PermData permData = PermData.fromDynamicObject(managerData);

        // 将权限数据保存到`this`的缓存中,以 "permissionData" 为key，将permData序列化为字符串存入本地缓存
        this.getPageCache().put("permissionData", JSON.toJSONString(permData));
    }

    /**
     * 获取当前界面的本地缓存中的权限数据
     *
     * @return 缓存中的权限数据
     */
    private PermData getPermissionFromCache() {
        // 从本地缓存获取权限数据
        String permissionJson = this.getPageCache().get("permissionData");

        // 将其反序列化为PermData对象
        return JSON.parseObject(permissionJson, PermData.class);

    }

    /**
     * 给知识库及知识问答实体分配权限策略
     */
    private void assignPermToKnowledgeEntity() {
        // Anything other than a Long, including null, throws RuntimeException before any record is
        // read or any strategy is touched.
        Object managerId = this.getView().getFormShowParameter().getCustomParam(PARAM_MANAGER_ID);
        if (!(managerId instanceof Long)) {
            throw new RuntimeException("Manager ID cannot be empty");
        }

        // 获取知识库管理实体模型
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(ENTITY_KM_MANAGER);

        // 根据ID获取知识库管理数据对象
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);

        // Same localized error as loadKMInfo, raised when no record matches the id.
        if (managerData == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "KMEditFormPlugin_1", SYSTEM));
        }

        // 将知识库Id与知识问答Id转换为实体编码
        String kmEntityNum = MetadataDao.getNumberById(managerData.get("kmentityid").toString());
        // The record stores metadata ids for the knowledge entity and the QA entity. Both are
        // converted to entity numbers, and every assign and unassign call below receives the two
        // together, so both entities get the same strategies.
        String kmqaEntityNum = MetadataDao.getNumberById(managerData.get("kmqaentityid").toString());
        // 构建实体ID列表
        List<String> entityIds = Arrays.asList(kmEntityNum, kmqaEntityNum);

        // 创建权限数据对象
        PermData permData = PermData.fromModel(this.getModel());

        // 创建新事务
        try (TXHandle txHandle = TX.requiresNew()) {
            // Any exception marks the transaction for rollback and is rethrown wrapped. Closing
            // the handle then ends the transaction without committing the strategy changes.
            try {
                // 从本地缓存获取权限数据
                PermData cachePermData = getPermissionFromCache();

                // 比对权限数据，将差异权限收回
                PermDiff permDiff = comparePermData(cachePermData, permData);
                // Removed means present in the cached snapshot but absent from the same type's
                // current list. Example: cached admin users [1,2], current admin [2] and edit [1].
                // User 1 is revoked here, then unassigned again and reassigned as EDIT below,
                // while user 2 is reassigned as ADMIN.
                if (permDiff.hasRemovedItems()) {
                    // 收回权限策略中对应的用户
                    PermAssign.unAssignUser(entityIds, permDiff.getRemovedUsers());
                    // 收回权限策略中对应的角色
                    PermAssign.unAssignRole(entityIds, permDiff.getRemovedRoles());
                }

                // 存放需要处理的用户权限信息（权限类型 -> 用户ID列表），并根据每种权限类型执行分配操作
                Map<PermAssign.PermItemType, List<Long>> userPermMap = new EnumMap<>(PermAssign.PermItemType.class);
                // An EnumMap iterates in the enum's declaration order, not in the order of these
                // put calls.
                userPermMap.put(PermAssign.PermItemType.ADMIN, permData.getAdminUsers());
                userPermMap.put(PermAssign.PermItemType.EDIT, permData.getEditUsers());
                userPermMap.put(PermAssign.PermItemType.AUDIT, permData.getAuditUsers());
                userPermMap.put(PermAssign.PermItemType.VIEW, permData.getViewUsers());

                // 取消原有用户权限，然后重新分配指定用户的权限策略
                userPermMap.forEach((permType, users) -> PermAssign.unAssignUser(entityIds, users));
                userPermMap.forEach((permType, users) -> PermAssign.assignUser(entityIds, users, permType));


                // 存放需要处理的角色权限信息（权限类型 -> 角色ID列表），并根据每种权限类型执行分配操作
                Map<PermAssign.PermItemType, List<String>> rolePermMap = new EnumMap<>(PermAssign.PermItemType.class);
                // Roles are handled exactly like users, with String ids in place of Long ids: all
                // current lists are unassigned first, then each is assigned with its type.
                rolePermMap.put(PermAssign.PermItemType.ADMIN, permData.getAdminRoles());
                rolePermMap.put(PermAssign.PermItemType.EDIT, permData.getEditRoles());
                rolePermMap.put(PermAssign.PermItemType.AUDIT, permData.getAuditRoles());
                rolePermMap.put(PermAssign.PermItemType.VIEW, permData.getViewRoles());
                // 收回所有角色的权限，确保角色权限从知识库和问答实体中移除
                rolePermMap.forEach((permType, roles) -> PermAssign.unAssignRole(entityIds, roles));
                // 根据每种权限类型分配角色权限
                rolePermMap.forEach((permType, roles) -> PermAssign.assignRole(entityIds, roles, permType));

            } catch (Exception e) {
                // 发生异常时，标记回滚任务
                txHandle.markRollback();
                // The wrapped exception reaches click and stops the record save that follows.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 比较新旧权限数据，返回已被移除的权限项
     *
     * @param cachePermData 旧的权限数据
     * @param currentPerm   新的权限数据
     * @return 已删除的权限项
     */
    private PermDiff comparePermData(PermData cachePermData, PermData currentPerm) {
        // 存放已被删除的用户权限项
        List<Long> removedUsers = new ArrayList<>();
        // 比较各个权限类别的用户，找出被删除的用户
        addRemovedItems(removedUsers, cachePermData.getAdminUsers(), currentPerm.getAdminUsers());
        // Removed users from all four types are collected into one list. A user dropped from both
        // admin and view appears twice until the LinkedHashSet pass removes repeats while keeping
        // first-seen order.
        addRemovedItems(removedUsers, cachePermData.getEditUsers(), currentPerm.getEditUsers());
        addRemovedItems(removedUsers, cachePermData.getAuditUsers(), currentPerm.getAuditUsers());
        addRemovedItems(removedUsers, cachePermData.getViewUsers(), currentPerm.getViewUsers());

        // 去掉重复的用户项
        removedUsers = new ArrayList<>(new LinkedHashSet<>(removedUsers));

        // 存放已被删除的角色权限项
        List<String> removedRoles = new ArrayList<>();
        // 比较各个权限类别的角色，找出被删除的角色
        addRemovedItems(removedRoles, cachePermData.getAdminRoles(), currentPerm.getAdminRoles());
        // Roles are compared type by type in the same way and then de-duplicated separately from
        // users.
        addRemovedItems(removedRoles, cachePermData.getEditRoles(), currentPerm.getEditRoles());
        addRemovedItems(removedRoles, cachePermData.getAuditRoles(), currentPerm.getAuditRoles());
        addRemovedItems(removedRoles, cachePermData.getViewRoles(), currentPerm.getViewRoles());

        // 去掉重复的角色项
        removedRoles = new ArrayList<>(new LinkedHashSet<>(removedRoles));

        // 返回已被删除的权限项，包含已删除的用户和角色
        return new PermDiff(removedUsers, removedRoles);
    }

    /**
     * 比较原始数据和当前的权限项，将已删除的项加入到 removedItems 中
     *
     * @param removedItems  存放已删除项的列表
     * @param originalItems 原始的权限项列表
     * @param currentItems  当前的权限项列表
     */
    private <T> void addRemovedItems(List<T> removedItems, List<T> originalItems, List<T> currentItems) {
        // A null snapshot list contributes nothing, so no revocation can follow from it.
        if (originalItems == null) {
            return; // 如果原始列表为 null，则不进行处理
        }
        // A null current list counts every original entry as removed.
        if (currentItems == null) {
            // 如果当前列表为 null，意味着所有原始项都被删除
            removedItems.addAll(originalItems);
            return;
        }
        // Linear contains lookups compare each original entry with the current list by equals.
        // Example: original [a,b,c] with current [b] adds a and c, and repeats inside the original
        // list are added each time.
        for (T item : originalItems) {
            if (!currentItems.contains(item)) {
                removedItems.add(item);
            }
        }
    }


    /**
     * <p>监听数据权限字段的F7选择事件
     */
    private void addAfterPermF7SelectListener() {
        // The localized label is only used inside the over-limit message. It is swapped for the
        // role label before the four role fields are registered.
        String fieldType = ResManager.loadKDString("用户", "KMEditFormPlugin_4", SYSTEM);
        //1. 用户的监听
        //管理人员权限赋值
        this.validatePermCount("perm_admin_user", fieldType, PERM_USER_LIMIT);
        //编辑人员权限赋值
        this.validatePermCount("perm_edit_user", fieldType, PERM_USER_LIMIT);
        //审核人员权限赋值
        this.validatePermCount("perm_audit_user", fieldType, PERM_USER_LIMIT);
        //查看人员权限赋值
        this.validatePermCount("perm_view_user", fieldType, PERM_USER_LIMIT);
        fieldType = ResManager.loadKDString("角色", "KMEditFormPlugin_5", SYSTEM);
        //2. 角色的监听
        //管理角色权限赋值
        this.validatePermCount("perm_admin_role", fieldType, PERM_USER_LIMIT);
        //编辑角色权限赋值。
        this.validatePermCount("perm_edit_role", fieldType, PERM_USER_LIMIT);
        //审核角色权限赋值。
        this.validatePermCount("perm_audit_role", fieldType, PERM_USER_LIMIT);
        //查看角色权限赋值。
        this.validatePermCount("perm_view_role", fieldType, PERM_USER_LIMIT);
    }


    /**
     * 监听数据权限字段的F7选择事件，超过数量限制时只保留前若干项
     */
    private void validatePermCount(String field, String fieldType, int limit) {
        // The field key must belong to a multi-basedata control, because the result of getControl
        // is assigned to MulBasedataEdit.
        MulBasedataEdit permControl = this.getControl(field);
        // The message is built once at registration time, with the label and limit fixed for that
        // field.
        String msg = String.format(
                ResManager.loadKDString("当前已选%1$s数量超过限制，将只保留前%2$s个。", "KMEditFormPlugin_6", SYSTEM),
                fieldType, limit);
        // The listener checks the size after F7 selection. When the number of selected rows is
        // over the limit, the field is reset to the first `limit` primary keys in selection
        // order. For example, 130 picked users with a limit of 100 keeps 100.
        permControl.addAfterF7SelectListener(evt -> {
            ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
            if (selectedRows.size() > limit) {
                // The tip is shown before the field value is replaced with the trimmed keys.
                this.getView().showTipNotification(msg);
                this.getModel().setValue(field,
                        selectedRows.stream().limit(limit).map(ListSelectedRow::getPrimaryKeyValue).toArray());
            }
        });
    }

    /**
     * 比较两个本地化字符串是否有变化
     * @param newNameMap 新值
     * @param oldNameMap 旧值
     * @return 有变化返回true，否则返回false
     */
    private boolean isLocaleStringChanged(OrmLocaleValue newNameMap, ILocaleString oldNameMap) {
        // A null new name counts as unchanged, so it never triggers the name and permission update
        // block on its own.
        if (null == newNameMap) {
            return false;
        }
        // 数量不同
        if (newNameMap.size() != oldNameMap.size()) {
            // Differing locale counts mean a change. Example: new {zh_CN, en_US} against old
            // {zh_CN} returns true without comparing any text.
            return true;
        }
        // With equal sizes, every new locale key must exist in the old value with equal text, and
        // StringUtils.equals treats two nulls as equal. Example: zh_CN "A2" against old "A"
        // returns true.
        for (Map.Entry<String, String> nameItem : newNameMap.entrySet()) {
            String lcId = nameItem.getKey();
            String newName = nameItem.getValue();
            if (!oldNameMap.containsKey(lcId) || !StringUtils.equals(newName, oldNameMap.get(lcId))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 用于存储权限比较后的结果
     */
    private static class PermDiff {
        /**
         * Users dropped from any permission type since the snapshot, already de-duplicated by
         * comparePermData.
         */
        private final List<Long> removedUsers;
        private final List<String> removedRoles;

        public PermDiff(List<Long> removedUsers, List<String> removedRoles) {
            // Null arguments become empty lists, so the getters and hasRemovedItems never return
            // or dereference null.
            this.removedUsers = removedUsers != null ? removedUsers : new ArrayList<>();
            this.removedRoles = removedRoles != null ? removedRoles : new ArrayList<>();
        }

        public List<Long> getRemovedUsers() {
            return removedUsers;
        }

        public List<String> getRemovedRoles() {
            return removedRoles;
        }

        /**
         * True when at least one user or role was dropped. Only then does the strategy update call
         * the two revoke methods with these lists.
         */
        public boolean hasRemovedItems() {
            return !this.removedUsers.isEmpty() || !this.removedRoles.isEmpty();
        }
    }

}

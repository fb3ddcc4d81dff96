/*
 * Loads a knowledge-base manager record by the "manager_id" form parameter, shows its eight
 * permission lists (admin, edit, audit and view, each for users and roles) in multi-select fields,
 * and stores a JSON snapshot of those lists in the page cache. When OK is clicked, the form diffs
 * that snapshot against the current field values. It withdraws dropped users and roles from both
 * linked entities, reassigns every listed item at its level inside a new transaction, and then
 * writes tag strings and an authorize status back to the manager record. The cache must be filled
 * in afterCreateNewData before click runs, because the diff reads it. A selection listener on each
 * field trims selections to a fixed limit.
 */
package kd.ai.km.management;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.ai.km.management.model.PermAssign;
import kd.ai.km.management.model.PermData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMPermEditFormPlugin extends AbstractFormPlugin {

    private static final Logger log = LoggerFactory.getLogger(KMPermEditFormPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call in this form.
     */
    private static final String SYSTEM = "ai-km";
    /**
     * Entity number used by all three manager-record loads in this form.
     */
    private static final String MANAGER_ENTITY = "aikm_knl_manager";
    /** 权限用户数量限制 */
    private static final int PERM_USER_LIMIT = 100;
    /** 权限角色数量限制 */
    private static final int PERM_ROLE_LIMIT = 100;

    @Override
    public void registerListener(EventObject e) {
        // 1. 注册按钮点击监听器
        addClickListeners("btnok");
        // 2. 添加F7选择监听器
        addAfterPermF7SelectListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Any failure here comes back as a KDBizException, so the form does not open with partial
        // data.
        DynamicObject managerData = loadPermissionData();
        fillPermissionView(managerData);
        // 设置原始数据到缓存，用于保存时比对删除的数据
        setPermissionDataToCache(managerData);
    }

    @Override
    public void click(EventObject evt) {
        // The cast relies on btnok being the only control registered for clicks in
        // registerListener.
        if (!"btnok".equals(((Button)evt.getSource()).getKey())) return;

        try {
            // Permission assignment runs first, in its own new transaction, so it commits
            // independently of the manager save that follows.
            assignPermToKnowledgeEntity();
            saveKnowledgeBaseManager();
            getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("授权成功。", "KMPermEditFormPlugin_1", SYSTEM)
            );
            // 将父界面的待发送指令推送到前端
            getView().sendFormAction(getView().getParentView());
            getView().close();
        } catch (KDBizException e) {
            // Business errors are shown as tips, while anything else, including the
            // RuntimeException wrapper thrown by assignPermToKnowledgeEntity, is shown as an
            // error.
            getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
    }


    /**
     * 加载权限数据：参数校验 + 实体查询
     * @return 知识库管理实体对象
     */
    private DynamicObject loadPermissionData() {
        try {
            Object managerId = getView().getFormShowParameter().getCustomParam("manager_id");
            // A null parameter or a non-Long value such as a String id is rejected; the catch
            // below then rewraps the exception with a localized prefix.
            if (!(managerId instanceof Long)) {
                log.error("Invalid manager ID type: {}",
                        managerId != null ? managerId.getClass().getName() : "null");
                throw new RuntimeException("Manager ID cannot be empty");
            }
            MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
            DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);
            if (managerData == null) {
                log.error("Manager data not found for ID: {}", managerId);
                throw new KDBizException(
                        ResManager.loadKDString("未找到对应的知识库管理数据。",
                                "KMCreateFormPlugin_6",
                                SYSTEM)
                );
            }
            return managerData;
        } catch (Exception e) {
            log.error("Permission data load failed: {}", e.getMessage(), e);
            // This also catches the not-found KDBizException above, so the user sees the
            // load-failed prefix followed by the inner message.
            throw new KDBizException(
                    ResManager.loadKDString("加载权限数据失败: ", "KMPermEditFormPlugin_0", SYSTEM) + e.getMessage()
            );
        }
    }

    /**
     * 填充权限视图：将实体数据映射到UI控件
     * @param managerData 知识库管理实体对象
     */
    private void fillPermissionView(DynamicObject managerData) {
        // Each list is passed to its field as an array of ids, in the order PermData returns it.
        PermData permData = PermData.fromDynamicObject(managerData);
        
        getModel().setValue("perm_admin_user", permData.getAdminUsers().toArray());
        getModel().setValue("perm_edit_user", permData.getEditUsers().toArray());
        getModel().setValue("perm_audit_user", permData.getAuditUsers().toArray());
        getModel().setValue("perm_view_user", permData.getViewUsers().toArray());
        getModel().setValue("perm_admin_role", permData.getAdminRoles().toArray());
        getModel().setValue("perm_edit_role", permData.getEditRoles().toArray());
        getModel().setValue("perm_audit_role", permData.getAuditRoles().toArray());
        getModel().setValue("perm_view_role", permData.getViewRoles().toArray());
    }

    /**
     * 保存原始权限数据到缓存，用于后续比对删除的数据
     * @param managerData 知识库管理实体对象
     */
    private void setPermissionDataToCache(DynamicObject managerData) {
        PermData permData = PermData.fromDynamicObject(managerData);
        
        // 将权限数据序列化为JSON存储到缓存
        String jsonString = JSON.toJSONString(permData);
        // Key "permissionData" must match the key read by getPermissionFromCache.
        getPageCache().put("permissionData", jsonString);
    }

    /**
     * 从缓存获取原始权限数据
     * @return 缓存的权限数据
     */
    private PermData getPermissionFromCache() {
        String jsonString = getPageCache().get("permissionData");
        return JSON.parseObject(jsonString, PermData.class);
    }

    /**
     * 保存知识库管理数据：加载实体 + 设置权限标签 + 保存到数据库
     */
    private void saveKnowledgeBaseManager() {
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
        // Reloads the record instead of reusing an earlier instance, so the save writes onto the
        // current stored state.
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(
                getView().getFormShowParameter().getCustomParam("manager_id"),
                managerType
        );
        
        setManagerPermissions(managerData);
        SaveServiceHelper.save(new DynamicObject[]{managerData});
    }

    /**
     * 设置管理员权限字段
     * @param managerData 知识库管理实体对象
     */
    private void setManagerPermissions(DynamicObject managerData) {
        // Built from the live field values, so it reflects any edits and trimming done in this
        // form.
        PermData permData = PermData.fromModel(getModel());

        // Status 2 when any permission is set, and 1 when isAllEmpty reports that all eight lists
        // are empty.
        int authorizeStatus = 2;
        if (permData.isAllEmpty()) {
            authorizeStatus = 1;
        }
        
        // 设置授权状态和权限标签字段
        managerData.set("authorizestatus", authorizeStatus);
        // Each list is flattened into a tag string field on the manager record, one field per
        // level and kind.
        managerData.set("adminuser_tag", PermData.convertToString(permData.getAdminUsers()));
        managerData.set("adminrole_tag", PermData.convertToString(permData.getAdminRoles()));
        managerData.set("edituser_tag", PermData.convertToString(permData.getEditUsers()));
        managerData.set("editrole_tag", PermData.convertToString(permData.getEditRoles()));
        managerData.set("audituser_tag", PermData.convertToString(permData.getAuditUsers()));
        managerData.set("auditrole_tag", PermData.convertToString(permData.getAuditRoles()));
        managerData.set("viewuser_tag", PermData.convertToString(permData.getViewUsers()));
        managerData.set("viewrole_tag", PermData.convertToString(permData.getViewRoles()));
    }

    /**
     * 将权限分给知识库实体
     */
    private void assignPermToKnowledgeEntity(){
        Object managerId = getView().getFormShowParameter().getCustomParam("manager_id");
        // Same id check as loadPermissionData, but the exception here is not rewrapped, so it
        // reaches click's generic catch.
        if (!(managerId instanceof Long)) {
            throw new RuntimeException("Manager ID cannot be empty");
        }

        MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);
        if (managerData == null) {
            throw new KDBizException(
                    ResManager.loadKDString("未找到对应的知识库管理数据。",
                            "KMCreateFormPlugin_6",
                            SYSTEM)
            );
        }

        // Entity ids are converted to entity numbers; a null kmentityid or kmqaentityid throws
        // NullPointerException before the transaction opens.
        String kmEntityNum = MetadataDao.getNumberById(managerData.get("kmentityid").toString());
        String kmqaEntityNum = MetadataDao.getNumberById(managerData.get("kmqaentityid").toString());
        // Both the knowledge entity and the QA entity receive identical assignments in every call
        // below.
        List<String> entityIds = Arrays.asList(kmEntityNum, kmqaEntityNum);
        PermData permData = PermData.fromModel(getModel());

        // Any exception inside marks this new transaction for rollback and is rethrown wrapped, so
        // all unassign and assign calls are undone together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 获取缓存中的原始权限数据
                PermData cachePermData = getPermissionFromCache();
                
                // 比对缓存数据和当前数据，找出需要删除的权限
                PermDiff permDiff = comparePermData(cachePermData, permData);
                
                // 处理需要删除的权限
                if (permDiff.hasRemovedItems()) {
                    // Removed items are withdrawn from both entities, whichever level they were
                    // dropped from.
                    PermAssign.unAssignUser(entityIds, permDiff.getRemovedUsers());
                    PermAssign.unAssignRole(entityIds, permDiff.getRemovedRoles());
                }

                // EnumMap iterates in the enum's declaration order, so levels are processed in a
                // fixed order.
                Map<PermAssign.PermItemType, List<Long>> userPermMap = new EnumMap<>(PermAssign.PermItemType.class);
                userPermMap.put(PermAssign.PermItemType.ADMIN, permData.getAdminUsers());
                userPermMap.put(PermAssign.PermItemType.EDIT, permData.getEditUsers());
                userPermMap.put(PermAssign.PermItemType.AUDIT, permData.getAuditUsers());
                userPermMap.put(PermAssign.PermItemType.VIEW, permData.getViewUsers());

                // Every unassign runs before any assign, so no unassign call can follow an
                // assignment made during this save.
                userPermMap.forEach((permType, users) -> {
                    PermAssign.unAssignUser(entityIds, users);
                });
                userPermMap.forEach((permType, users) -> {
                    PermAssign.assignUser(entityIds, users, permType);
                });

                Map<PermAssign.PermItemType, List<String>> rolePermMap = new EnumMap<>(PermAssign.PermItemType.class);
                rolePermMap.put(PermAssign.PermItemType.ADMIN, permData.getAdminRoles());
                rolePermMap.put(PermAssign.PermItemType.EDIT, permData.getEditRoles());
                rolePermMap.put(PermAssign.PermItemType.AUDIT, permData.getAuditRoles());
                rolePermMap.put(PermAssign.PermItemType.VIEW, permData.getViewRoles());

                // Roles follow the same two-pass pattern as users: unassign all current roles,
                // then assign each one at its level.
                rolePermMap.forEach((permType, roles) -> {
                    PermAssign.unAssignRole(entityIds, roles);
                });
                rolePermMap.forEach((permType, roles) -> {
                    PermAssign.assignRole(entityIds, roles, permType);
                });
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 比对权限数据，找出需要删除的用户和角色
     * @param cachePermData 缓存的原始权限数据
     * @param currentPerm 当前的权限数据
     * @return 权限差异结果，包含需要删除的用户和角色列表
     */
    private PermDiff comparePermData(PermData cachePermData, PermData currentPerm) {
        // 检查各权限级别的用户
        List<Long> removedUsers = new ArrayList<>();
        addRemovedItems(removedUsers, cachePermData.getAdminUsers(), currentPerm.getAdminUsers());
        addRemovedItems(removedUsers, cachePermData.getEditUsers(), currentPerm.getEditUsers());
        addRemovedItems(removedUsers, cachePermData.getAuditUsers(), currentPerm.getAuditUsers());
        addRemovedItems(removedUsers, cachePermData.getViewUsers(), currentPerm.getViewUsers());
        // LinkedHashSet drops duplicates while keeping first-seen order, so a user dropped from
        // two levels is unassigned once.
        removedUsers = new ArrayList<>(new LinkedHashSet<>(removedUsers));

        // 检查各权限级别的角色
        List<String> removedRoles = new ArrayList<>();
        addRemovedItems(removedRoles, cachePermData.getAdminRoles(), currentPerm.getAdminRoles());
        addRemovedItems(removedRoles, cachePermData.getEditRoles(), currentPerm.getEditRoles());
        addRemovedItems(removedRoles, cachePermData.getAuditRoles(), currentPerm.getAuditRoles());
        addRemovedItems(removedRoles, cachePermData.getViewRoles(), currentPerm.getViewRoles());
        removedRoles = new ArrayList<>(new LinkedHashSet<>(removedRoles));

        return new PermDiff(removedUsers, removedRoles);
    }

    /**
     * 找出在原始列表中存在但在当前列表中不存在的元素，添加到结果列表
     * @param removedItems 结果列表
     * @param originalItems 原始列表
     * @param currentItems 当前列表
     * @param <T> 元素类型
     */
    private <T> void addRemovedItems(List<T> removedItems, List<T> originalItems, List<T> currentItems) {
        // A null original list contributes nothing, and a null current list means every original
        // item counts as removed.
        if (originalItems == null) {
            return;
        }
        if (currentItems == null) {
            removedItems.addAll(originalItems);
            return;
        }
        for (T item : originalItems) {
            // Matching uses equals, so Long ids and String role ids compare by value; each check
            // is a linear scan of the current list.
            if (!currentItems.contains(item)) {
                removedItems.add(item);
            }
        }
    }

    /**
     * 权限差异结果类
     */
    private static class PermDiff {
        private final List<Long> removedUsers;
        private final List<String> removedRoles;

        public PermDiff(List<Long> removedUsers, List<String> removedRoles) {
            // Null lists are replaced with empty ones, so the getters and hasRemovedItems never
            // see null.
            this.removedUsers = removedUsers != null ? removedUsers : new ArrayList<>();
            this.removedRoles = removedRoles != null ? removedRoles : new ArrayList<>();
        }

        public List<Long> getRemovedUsers() {
            return removedUsers;
        }

        public List<String> getRemovedRoles() {
            return removedRoles;
        }

        public boolean hasRemovedItems() {
            // True when at least one user or one role was dropped.
            return !removedUsers.isEmpty() || !removedRoles.isEmpty();
        }
    }


    /**
     * 用户/角色选择数量限制：
     * 1. 为每个基础数据控件注册选择事件监听器
     * 2. 当选择数量超过阈值时，自动截取前固定数量并提示用户
     */
    private void addAfterPermF7SelectListener() {
        // 1. 配置用户权限控件限制
        String fieldType = ResManager.loadKDString("用户", "KMEditFormPlugin_4", SYSTEM);
        // The same "user" label and the user limit are shared by all four user fields; the role
        // fields below reuse the pattern with the role label.
        validatePermCount("perm_admin_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_edit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_audit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_view_user", fieldType, PERM_USER_LIMIT);

        // 2. 配置角色权限控件限制
        fieldType = ResManager.loadKDString("角色", "KMEditFormPlugin_5", SYSTEM);
        validatePermCount("perm_admin_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_edit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_audit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_view_role", fieldType, PERM_ROLE_LIMIT);
    }

    /**
     * 验证权限选择数量（通用验证逻辑）
     * @param field 字段名称
     * @param type 类型描述（用于提示信息）
     * @param limit 数量限制
     */
    private void validatePermCount(String field, String type, int limit) {
        // Each field must be bound to a MulBasedataEdit control. The message is formatted once per
        // field, and the listener below reuses it.
        MulBasedataEdit permControl = this.getControl(field);
        String msg = String.format(
                ResManager.loadKDString(
                        "当前已选%1$s数量超过限制，将只保留前%2$s个。",
                        "KMEditFormPlugin_6",
                        SYSTEM
                ),
                type, limit
        );
        
        permControl.addAfterF7SelectListener(evt -> {
            ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
            // Example: selecting 120 rows with a limit of 100 shows the tip and sets the field to
            // the first 100 primary keys in selection order; selecting exactly 100 changes
            // nothing.
            if (selectedRows.size() > limit) {
                getView().showTipNotification(msg);
                getModel().setValue(
                        field,
                        selectedRows.stream()
                                .limit(limit)
                                .map(ListSelectedRow::getPrimaryKeyValue)
                                .toArray()
                );
            }
        });
    }
}

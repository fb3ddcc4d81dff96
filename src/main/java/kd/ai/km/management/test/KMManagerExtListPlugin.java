/*
 * Deletes knowledge-base manager records' companion data when the list's "deleteentity" item is
 * clicked. The primary keys of the selected rows are loaded as full manager records, and each
 * record's main, QA and group entity ids drive three steps in a fixed order. First the kmconfig
 * rows are deleted, then user and role permissions are unassigned, and finally the form metadata
 * is deleted. The first two steps turn the main and QA ids into entity numbers through
 * MetadataDao, and the metadata deletion runs last. The permission holders come from
 * comma-separated tag fields on the manager record.
 */
package kd.ai.km.management.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.ai.km.base.KMDesignerData;
import kd.ai.km.management.model.PermAssign;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMManagerExtListPlugin extends AbstractListPlugin {
    private final static Logger log = LoggerFactory.getLogger(KMManagerExtListPlugin.class);

    private static final String MANAGER_ENTITY = "aikm_knl_manager";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any other item key falls through without action, and super.itemClick is not called here.
        if ("deleteentity".equals(evt.getItemKey())) {
            // 获取选择行
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // With no selected rows nothing is loaded and no notification is shown.
            if (selectedRows.size() > 0) {
                // 查询知识库
                Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
                DynamicObject[] managers = BusinessDataServiceHelper.load(pkIds, managerType);
                // 遍历删除
                if (managers.length > 0) {
                    for (DynamicObject manager : managers) {
                        // 获取实体id
                        Object kmentityid = manager.get("kmentityid");
                        Object kmqaentityid = manager.get("kmqaentityid");
                        Object kmgroupentityid = manager.get("kmgroupentityid");
                        // 删除km_config配置
                        this.deleteKMConfig(kmentityid, kmqaentityid);
                        // 权限取消分配
                        this.unAssignPerm(manager, kmentityid, kmqaentityid);
                        // 删除视图
                        this.deleteFormMetadata(kmentityid, kmqaentityid, kmgroupentityid);
                    }
                    // The notification is shown once, after every loaded manager has gone through
                    // all three steps. If any step throws, it is not reached.
                    this.getView().showSuccessNotification("删除实体成功");
                }
            }
        }
    }

    /**
     * The QA form is deleted first, then the main form, then the group form.
     */
    private void deleteFormMetadata(Object kmentityid, Object kmqaentityid, Object kmgroupentityid) {
        // A null entity id stays null, so the helper skips it.
        KMDesignerData.deleteFormMetadataIfNotNull(Objects.toString(kmqaentityid, null));
        KMDesignerData.deleteFormMetadataIfNotNull(Objects.toString(kmentityid, null));
        KMDesignerData.deleteFormMetadataIfNotNull(Objects.toString(kmgroupentityid, null));
    }

    /**
     * Both ids are resolved to entity numbers, and every bos_knl_kmconfig row whose kmformid
     * equals either number is deleted, using two separate delete calls.
     */
    private void deleteKMConfig(Object kmentityid, Object kmqaentityid) {
        String kmEntityNum = MetadataDao.getNumberById(Objects.toString(kmentityid, null));
        String kmqaEntityNum = MetadataDao.getNumberById(Objects.toString(kmqaentityid, null));
        DeleteServiceHelper.delete("bos_knl_kmconfig", new QFilter("kmformid", "=", kmEntityNum).toArray());
        DeleteServiceHelper.delete("bos_knl_kmconfig", new QFilter("kmformid", "=", kmqaEntityNum).toArray());
    }

    /**
     * Each of the four user lists and four role lists is unassigned from both entity numbers, so
     * eight unassign calls are made per manager.
     */
    private void unAssignPerm(DynamicObject manager, Object kmentityid, Object kmqaentityid) {
        List<Long> adminuser = this.getUserPermissions(manager, "adminuser_tag");
        List<Long> edituser = this.getUserPermissions(manager, "edituser_tag");
        List<Long> audituser = this.getUserPermissions(manager, "audituser_tag");
        List<Long> viewuser = this.getUserPermissions(manager, "viewuser_tag");

        List<String> adminrole = this.getRolePermissions(manager, "adminrole_tag");
        List<String> editrole = this.getRolePermissions(manager, "editrole_tag");
        List<String> auditrole = this.getRolePermissions(manager, "auditrole_tag");
        List<String> viewrole = this.getRolePermissions(manager, "viewrole_tag");

        String kmEntityNum = MetadataDao.getNumberById(Objects.toString(kmentityid, null));
        String kmqaEntityNum = MetadataDao.getNumberById(Objects.toString(kmqaentityid, null));
        // Despite its name, this list holds the entity numbers resolved from the ids, in the order
        // main then QA.
        List<String> entityIds = Arrays.asList(kmEntityNum, kmqaEntityNum);

        PermAssign.unAssignUser(entityIds, adminuser);
        PermAssign.unAssignUser(entityIds, edituser);
        PermAssign.unAssignUser(entityIds, audituser);
        PermAssign.unAssignUser(entityIds, viewuser);

        PermAssign.unAssignRole(entityIds, adminrole);
        PermAssign.unAssignRole(entityIds, editrole);
        PermAssign.unAssignRole(entityIds, auditrole);
        PermAssign.unAssignRole(entityIds, viewrole);
    }

    /**
     * Splits the field on commas and parses each trimmed piece as a long. Blank or unparsable
     * pieces leave a null in their slot, so the list length equals the piece count. For example
     * "101,,abc, 202" gives [101, null, null, 202] and logs one warning, for "abc". A null or
     * blank field gives an empty mutable list, while otherwise the returned list has a fixed size.
     */
    private List<Long> getUserPermissions(DynamicObject managerData, String sourceField) {
        Object fieldValue = managerData.get(sourceField);
        if (fieldValue == null || StringUtils.isBlank(fieldValue.toString())) {
            return new ArrayList<>(1);
        }

        String[] userIds = fieldValue.toString().split(",");
        Long[] convertedIds = new Long[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            try {
                if (!userIds[i].trim().isEmpty()) {
                    convertedIds[i] = Long.parseLong(userIds[i].trim());
                }
            } catch (NumberFormatException e) {
                log.warn("Failed to convert user ID: {}", userIds[i]);
            }
        }
        return Arrays.asList(convertedIds);
    }

    /**
     * Only trims each piece and keeps blanks, so "r1, ,r2" gives ["r1", "", "r2"]. A null or blank
     * field gives an empty list.
     */
    private List<String> getRolePermissions(DynamicObject managerData, String sourceField) {
        Object fieldValue = managerData.get(sourceField);
        if (fieldValue == null || StringUtils.isBlank(fieldValue.toString())) {
            return new ArrayList<>(1);
        }

        String[] roleIds = fieldValue.toString().split(",");
        String[] trimmedRoles = new String[roleIds.length];
        for (int i = 0; i < roleIds.length; i++) {
            trimmedRoles[i] = roleIds[i].trim();
        }
        return Arrays.asList(trimmedRoles);
    }
}

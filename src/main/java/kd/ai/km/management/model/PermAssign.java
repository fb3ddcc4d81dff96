package kd.ai.km.management.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grants and withdraws the four permission levels of a knowledge base on its entities. A level is
 * a set of permission items; granting it writes one perm_userperm row (user, entity, permitem) or
 * perm_roleperm row (role, entity, permitem) per item and entity, which is what the permission
 * check reads. Grants add to what a user or role already holds, so holding two levels gives the
 * union of their items; withdrawing removes every item of the user or role on the entities, that
 * is, every level at once. Null entries, blank role ids and blank entity numbers in the given
 * lists are skipped.
 */
public class PermAssign {
    private static final Logger log = LoggerFactory.getLogger(PermAssign.class);

    private static final String ENTITY_USER_PERM = "perm_userperm";
    private static final String ENTITY_ROLE_PERM = "perm_roleperm";
    private static final String FIELD_USER = "user";
    private static final String FIELD_ROLE = "role";
    private static final String FIELD_ENTITY = "entity";
    private static final String FIELD_PERM_ITEM = "permitem";

    /**
     * 查询：checked before the open API reads or lists a knowledge base's data.
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    /**
     * 新增：checked for the new button, file upload, import and question generation.
     */
    private static final String PERM_ITEM_NEW = "47156aff000000ac";
    /**
     * 修改：checked for editing, e.g. linking QA pairs to a knowledge record.
     */
    private static final String PERM_ITEM_MODIFY = "4715a0df000000ac";
    /**
     * 删除：checked before the open API deletes a file's knowledge.
     */
    private static final String PERM_ITEM_DELETE = "4715e1f1000000ac";
    /**
     * 授权：checked for the authorize action of the knowledge base manager.
     */
    private static final String PERM_ITEM_AUTH = "4S69XB/TDL5N";
    /**
     * 配置：checked for the config action of the knowledge base manager.
     */
    private static final String PERM_ITEM_CONFIG = "4S6=1DPCQ83G";

    /**
     * 知识库权限级别，按声明顺序为管理、编辑、审核、查看
     */
    public enum PermItemType {
        /**
         * 管理：全部权限项
         */
        ADMIN(PERM_ITEM_VIEW, PERM_ITEM_NEW, PERM_ITEM_MODIFY, PERM_ITEM_DELETE, PERM_ITEM_AUTH, PERM_ITEM_CONFIG),
        /**
         * 编辑：查询、新增、修改、删除
         */
        EDIT(PERM_ITEM_VIEW, PERM_ITEM_NEW, PERM_ITEM_MODIFY, PERM_ITEM_DELETE),
        /**
         * 审核：查询（审核项不由本项目校验）
         */
        AUDIT(PERM_ITEM_VIEW),
        /**
         * 查看：查询
         */
        VIEW(PERM_ITEM_VIEW);

        private final List<String> permItems;

        PermItemType(String... permItems) {
            // A fixed-size list; it is only read, and every grant of this level shares it.
            this.permItems = Arrays.asList(permItems);
        }
    }

    /**
     * 给用户授予知识库实体的权限级别
     *
     * @param entityNumbers 实体编码
     * @param userIds 用户ID
     * @param permItemType 权限级别
     */
    public static void assignUser(List<String> entityNumbers, List<Long> userIds, PermItemType permItemType) {
        assign(ENTITY_USER_PERM, FIELD_USER, entityNumbers, validUsers(userIds), permItemType);
    }

    /**
     * 收回用户在知识库实体上的全部权限
     *
     * @param entityNumbers 实体编码
     * @param userIds 用户ID
     */
    public static void unAssignUser(List<String> entityNumbers, List<Long> userIds) {
        unAssign(ENTITY_USER_PERM, FIELD_USER, entityNumbers, validUsers(userIds));
    }

    /**
     * 给角色授予知识库实体的权限级别
     *
     * @param entityNumbers 实体编码
     * @param roleIds 角色ID
     * @param permItemType 权限级别
     */
    public static void assignRole(List<String> entityNumbers, List<String> roleIds, PermItemType permItemType) {
        assign(ENTITY_ROLE_PERM, FIELD_ROLE, entityNumbers, validTexts(roleIds), permItemType);
    }

    /**
     * 收回角色在知识库实体上的全部权限
     *
     * @param entityNumbers 实体编码
     * @param roleIds 角色ID
     */
    public static void unAssignRole(List<String> entityNumbers, List<String> roleIds) {
        unAssign(ENTITY_ROLE_PERM, FIELD_ROLE, entityNumbers, validTexts(roleIds));
    }

    /**
     * 删除知识库实体上的全部授权（用户和角色）
     *
     * @param entityNumbers 实体编码
     */
    public static void deletePerm(String[] entityNumbers) {
        if (entityNumbers == null) {
            return;
        }
        Set<String> entities = validTexts(Arrays.asList(entityNumbers));
        if (entities.isEmpty()) {
            return;
        }
        // Filters by entity only, so grants of every user and role on these entities are removed.
        QFilter[] filters = new QFilter[]{new QFilter(FIELD_ENTITY, "in", entities)};
        int users = DeleteServiceHelper.delete(ENTITY_USER_PERM, filters);
        int roles = DeleteServiceHelper.delete(ENTITY_ROLE_PERM, filters);
        log.info("Deleted {} user and {} role permission grants on {}", users, roles, entities);
    }

    /**
     * Writes the rows of the level's items that the holders do not have yet, so a repeated grant
     * adds no duplicate rows.
     */
    private static void assign(String permEntity, String holderField, List<String> entityNumbers,
            Set<?> holders, PermItemType permItemType) {
        Set<String> entities = validTexts(entityNumbers);
        // A null level, no entities or no holders writes nothing.
        if (permItemType == null || entities.isEmpty() || holders.isEmpty()) {
            return;
        }
        Set<String> granted = new HashSet<>();
        DynamicObject[] existing = BusinessDataServiceHelper.load(permEntity,
                String.join(",", holderField, FIELD_ENTITY, FIELD_PERM_ITEM), holderFilters(holderField, entities, holders));
        for (DynamicObject row : existing) {
            // Loaded holders may be referenced rows; key() reduces them to a Long or String id, so
            // the key matches the ids in holders, e.g. "5|aikm_x|47150e89000000ac".
            granted.add(grantKey(key(row.get(holderField)), row.getString(FIELD_ENTITY), row.getString(FIELD_PERM_ITEM)));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object holder : holders) {
            for (String entity : entities) {
                for (String permItem : permItemType.permItems) {
                    // add is false both for a row already stored and for one already queued in
                    // this call, so duplicate holders or items write one row.
                    if (!granted.add(grantKey(holder, entity, permItem))) {
                        continue;
                    }
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(permEntity);
                    row.set(holderField, holder);
                    row.set(FIELD_ENTITY, entity);
                    row.set(FIELD_PERM_ITEM, permItem);
                    rows.add(row);
                }
            }
        }
        if (!rows.isEmpty()) {
            // All new rows are saved in one call; with none, no save is made.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        log.info("Granted {} to {} {} on {}: {} new permission rows", permItemType, holderField, holders, entities,
                rows.size());
    }

    private static void unAssign(String permEntity, String holderField, List<String> entityNumbers, Set<?> holders) {
        Set<String> entities = validTexts(entityNumbers);
        if (entities.isEmpty() || holders.isEmpty()) {
            return;
        }
        // No level is taken: every item of these holders on these entities goes at once.
        int count = DeleteServiceHelper.delete(permEntity, holderFilters(holderField, entities, holders));
        log.info("Withdrew {} permission rows of {} {} on {}", count, holderField, holders, entities);
    }

    private static QFilter[] holderFilters(String holderField, Set<String> entities, Set<?> holders) {
        return new QFilter[]{new QFilter(holderField, "in", holders), new QFilter(FIELD_ENTITY, "in", entities)};
    }

    private static String grantKey(Object holder, String entity, String permItem) {
        return holder + "|" + entity + "|" + permItem;
    }

    /**
     * A user or role value as its id: a referenced row gives its primary key.
     */
    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : value.toString();
    }

    /**
     * The distinct user ids, without nulls and without 0, which is no user.
     */
    private static Set<Long> validUsers(Collection<Long> userIds) {
        Set<Long> users = new LinkedHashSet<>();
        if (userIds != null) {
            for (Long userId : userIds) {
                // The null test comes first; comparing a null Long with 0L would throw on
                // unboxing.
                if (userId != null && userId != 0L) {
                    users.add(userId);
                }
            }
        }
        return users;
    }

    /**
     * The distinct trimmed texts, without nulls and blanks.
     */
    private static Set<String> validTexts(Collection<String> texts) {
        Set<String> result = new LinkedHashSet<>();
        if (texts != null) {
            for (String text : texts) {
                if (text != null && !text.trim().isEmpty()) {
                    // The trimmed value is stored, so " a" and "a" become one entry.
                    result.add(text.trim());
                }
            }
        }
        return result;
    }
}

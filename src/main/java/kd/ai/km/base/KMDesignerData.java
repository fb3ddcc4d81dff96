package kd.ai.km.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.ai.km.utils.KMManager;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 知识库元数据操作类
 */
public class KMDesignerData {

    private static final Log log = LogFactory.getLog(KMDesignerData.class);
    private static final String AI_KM = "ai-km";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String UnitID_KM = "4NSVJKC9SPK4";
    private static final String UnitID_AIKM = "4TDIWEKF5+07";
    private static final String APPID_AIKM = "4MJZIAYJ1T0/";
    private static final String APPID_GAI = "3ACHGCGWU9MJ";
    private static final String ID_SEGMENTENTITY = "0RhH2YpTtnt2nJlSxe";
    private static final String ID_QAENTITY = "ZEomq4xkphzJ0xNGEe";
    private static final String ID_ASSOCIATEKNL = "GkD9rVF5jjgl1jaUx3";
    private static final String ParentID_KM = "4NX1I6743=Y9";
    private static final String ParentID_KM_QA = "4NCDEFLGH1EM";
    private static final String ParentID_KM_Group = "4NM3QW4=X0KY";
    private static final String BillListApID = "4MdZMJhcjqGC5Vz17C";
    private static final String ListGridViewID = "XznLeTy3M5";


    /**
     * 预留——用于修复知识库实体分段日志表物理表名异常:
     * 升级时候使用
     */
    public static void upgrade(String number) {
        // Only the first matching manager record is used. If nothing matches, the method does
        // nothing.
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("aikm_knl_manager",
                new QFilter[]{new QFilter("number", "=", number)});
        if (data.isEmpty()) {
            return;
        }
        DynamicObject first = data.values().iterator().next();
        KMManager kmManager = new KMManager(first.getLong("id"));

        KMDesignerData.modifyMetadata(kmManager.getKMEntityId(), (formMetadata, entityMetadata) -> {
            List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
            for (Entity<?, ?> entity : entitys) {
                // The table name is set only when it is blank, so repeated runs leave an existing
                // name untouched. For key "aikm_faq" the name becomes "t_aikm_faq_index".
                if (entity instanceof SubEntryEntity && entity.getKey().equals("subentryentity") && StringUtils.isBlank(entity.getTableName())) {
                    entity.setTableName("t_" + entityMetadata.getKey() + "_index");
                }
            }
        });

    }

    /**
     * Applies the permission switch to the group, knowledge and QA entities, and the new caption
     * to the knowledge and QA entities. Each entity is saved separately, so a failure part way
     * leaves the earlier ones changed.
     */
    public static void modify(String number, boolean isRight, LocaleString caption) {
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("aikm_knl_manager",
                new QFilter[]{new QFilter("number", "=", number)});
        // Nothing is changed when no manager record matches number.
        if ((data == null) || (data.isEmpty())) {
            return;
        }

        DynamicObject first = data.values().iterator().next();

        String kmgroupentityid = first.getString("kmgroupentityid");

        KMDesignerData.modifyMetadata(kmgroupentityid, (formMetadata, entityMetadata) -> {
            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(isRight);
            if (!isRight) {
                setPermissionDimension(entityMetadata, "DIM_NULL", "");
            } else {
                // The group entity uses "createorg" as its org dimension field, while the
                // knowledge and QA entities use "org".
                setPermissionDimension(entityMetadata, "DIM_ORG", "createorg");
            }
        });

        String kmentityid = first.getString("kmentityid");
        KMDesignerData.modifyMetadata(kmentityid, (formMetadata, entityMetadata) -> {
            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(isRight);
            if (!isRight) {
                setPermissionDimension(entityMetadata, "DIM_NULL", "");
            } else {
                setPermissionDimension(entityMetadata, "DIM_ORG", "org");
            }

            formMetadata.setName(caption);
            BillFormAp rootAp = (BillFormAp) formMetadata.getRootAp();
            rootAp.getListMeta().setName(caption);

            entityMetadata.setName(caption);
        });

        String kmqaentityid = first.getString("kmqaentityid");
        KMDesignerData.modifyMetadata(kmqaentityid, (formMetadata, entityMetadata) -> {
            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(isRight);
            if (!isRight) {
                setPermissionDimension(entityMetadata, "DIM_NULL", "");
            } else {
                setPermissionDimension(entityMetadata, "DIM_ORG", "org");
            }

            formMetadata.setName(caption);
            BillFormAp rootAp = (BillFormAp) formMetadata.getRootAp();
            rootAp.getListMeta().setName(caption);

            entityMetadata.setName(caption);
        });
    }

    /**
     * 设置权限维度
     *
     * @param entityMetadata 实体
     * @param dimension 维度
     * @param fieldKey 字段
     */
    private static void setPermissionDimension(EntityMetadata entityMetadata, String dimension, String fieldKey) {
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        permissionDimension.setDimension(dimension);

        // A blank fieldKey clears both the data dimension id and the data dimension field. A
        // non-blank key must exist on the entity, or getFieldByKey's result is dereferenced
        // anyway.
        if (StringUtils.isNotBlank(fieldKey)) {
            String id = entityMetadata.getFieldByKey(fieldKey).getId();

            permissionDimension.setDataDimension(id);
            permissionDimension.setDataDimensionField(fieldKey);
        } else {
            permissionDimension.setDataDimension("");
            permissionDimension.setDataDimensionField("");
        }
    }

    /**
     * 生成元数据
     *
     * @param number 编码
     * @param name 名称
     * @return 知识库、QA、分组的实体ID
     */
    public static Map<String, String> save(String number, ILocaleString name, boolean isRight, boolean orgIsolate, String orgFunc) {
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "KMDesignerData_2", AI_KM, new Object[0]));
        }
        // name must not be null, because getLocaleValue is called on it without a null check.
        if (StringUtils.isBlank(name.getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "KMDesignerData_3", AI_KM, new Object[0]));
        }
        // The "aikm_" prefix is added before the uniqueness check. For example, number "faq" gives
        // forms "aikm_faq", "aikm_faq_qa" and "aikm_faq_group".
        number = "aikm_" + number;
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id != null) {
            throw new KDBizException(ResManager.loadKDString("知识库编码已经存在。", "KMDesignerData_4", AI_KM, new Object[0]));
        }

        String groupEntityId = null;
        String kmEntityId = null;
        String kmqaEntityId = null;

        try {
            // 创建分组元数据
            String finalGroupEntityId = groupEntityId = KMDesignerData.createNewMeta(number + "_group",
                    new LocaleString(String.format(ResManager.loadKDString("%s分组", "KMDesignerData_1", AI_KM, new Object[0]), name)), "BaseFormModel",
                    APPID_GAI, UnitID_AIKM, ParentID_KM_Group, formMetadata -> {
                        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
                        // The group table is named "t_" plus the entity key, for example
                        // "t_aikm_faq_group".
                        entityMetadata.getRootEntity().setTableName("t_" + entityMetadata.getKey());
                        if (!isRight) {
                            entityMetadata.getRootEntity().getPermissionDimension().setDimension("DIM_NULL");
                            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(false);
                        }
                    });

            // 创建QA对元数据
            kmqaEntityId = KMDesignerData.createNewMeta(number + "_qa",
                    new LocaleString(name + "QA"), "KMModel", APPID_GAI, UnitID_AIKM, ParentID_KM_QA,
                    formMetadata -> {
                        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
                        initEntityMeta(entityMetadata, finalGroupEntityId, isRight, orgFunc);
                        AttachmentField attachment = (AttachmentField) entityMetadata.getFieldByKey(
                                "attachment");
                        // The attachment table is the entity table name with an "a" suffix. For
                        // example, "aikm_faq_qa" gives "t_aikm_faq_qaa".
                        attachment.setTableName("t_" + entityMetadata.getKey() + "a");
                    });

            // 创建知识库元数据
            String finalKmqaEntityId = kmqaEntityId;

            kmEntityId = KMDesignerData.createNewMeta(number, name, "KMModel",
                    APPID_GAI, UnitID_AIKM, ParentID_KM, formMetadata -> {
                        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
                        initEntityMeta(entityMetadata, finalGroupEntityId, isRight, orgFunc);
                        // 修复知识库实体分段日志表物理表名异常
                        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
                        for (Entity<?, ?> entity : entitys) {
                            // Unlike upgrade, this overwrites the table name unconditionally,
                            // which is acceptable here because the entity is new.
                            if (entity instanceof SubEntryEntity && entity.getKey().equals("subentryentity")) {
                                entity.setTableName("t_" + entityMetadata.getKey() + "_index");
                            }
                        }

                        // 列表tab，主动设置实体ID
                        BillListAp item = (BillListAp) formMetadata.getItem(BillListApID);
                        item.setEntityId(finalKmqaEntityId);
                        // 问题
                        ListColumnAp listColumnAp_Q = new ListColumnAp();
                        listColumnAp_Q.setId(ID.genStringId());
                        listColumnAp_Q.setKey("listq");
                        listColumnAp_Q.setParentId(ListGridViewID);
                        listColumnAp_Q.setName(new LocaleString(ResManager.loadKDString("问题", "KMDesignerData_5", AI_KM, new Object[0])));
                        listColumnAp_Q.setListFieldId("question");
                        listColumnAp_Q.setHyperlink(true);
                        formMetadata.getItems().add(listColumnAp_Q);
                        // 答案
                        ListColumnAp listColumnAp_A = new ListColumnAp();
                        listColumnAp_A.setId(ID.genStringId());
                        listColumnAp_A.setKey("lista");
                        listColumnAp_A.setParentId(ListGridViewID);
                        listColumnAp_A.setName(new LocaleString(ResManager.loadKDString("答案", "KMDesignerData_6", AI_KM, new Object[0])));
                        listColumnAp_A.setListFieldId("answer");
                        formMetadata.getItems().add(listColumnAp_A);
                        // 状态
                        ListColumnAp listColumnAp_Status = new ListColumnAp();
                        listColumnAp_Status.setId(ID.genStringId());
                        listColumnAp_Status.setKey("liststatus");
                        listColumnAp_Status.setParentId(ListGridViewID);
                        listColumnAp_Status.setName(new LocaleString(ResManager.loadKDString("状态", "KMDesignerData_7", AI_KM, new Object[0])));
                        listColumnAp_Status.setListFieldId("status");
                        formMetadata.getItems().add(listColumnAp_Status);
                    });

            // QA实体的关联知识库字段回写知识库实体ID
            String finalKmEntityId = kmEntityId;
            modifyMetadata(kmqaEntityId, (formMetadata, entityMetadata) -> {
                BasedataField basedataField = (BasedataField) entityMetadata.getItemById(
                        ID_ASSOCIATEKNL);
                basedataField.setBaseEntityId(finalKmEntityId);
            });

            Map<String, String> result = new HashMap<>(16);

            result.put("km", kmEntityId);
            result.put("kmqa", kmqaEntityId);
            result.put("group", groupEntityId);
            return result;

        } catch (Exception e) {
            // Any failure deletes whatever was already created, QA first, then knowledge, then
            // group. Ids that were never assigned stay null and are skipped.
            log.error(e);
            // 全部回滚。
            KMDesignerData.deleteFormMetadataIfNotNull(kmqaEntityId);
            KMDesignerData.deleteFormMetadataIfNotNull(kmEntityId);
            KMDesignerData.deleteFormMetadataIfNotNull(groupEntityId);
            // Business exceptions are rethrown unchanged so their message reaches the user. Other
            // exceptions are wrapped, with their message appended.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建失败，请查看日志调用链。%s", "KMDesignerData_0", AI_KM, new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * A null formID yields an empty immutable map and deletes nothing.
     */
    public static Map<String, Object> deleteFormMetadataIfNotNull(String formID) {
        if (formID != null) {
            return MetadataDao.delFormMetadata(formID);
        }
        return Collections.emptyMap();
    }

    /**
     * 初始化通用属性
     *
     * @param entityMetadata 元数据
     * @param groupEntityId 新的分组id
     */
    private static void initEntityMeta(EntityMetadata entityMetadata, String groupEntityId, boolean isRight,
                                       String orgFunc) {
        // 表名： t_实体编码seq
        EntryEntity entryEntity = entityMetadata.getEntryById(
                ID_SEGMENTENTITY);
        // For key "aikm_faq", the root table is "t_aikm_faq" and the segment entry table is
        // "t_aikm_faqseq".
        String tableName = "t_" + entityMetadata.getKey();
        entryEntity.setTableName(tableName + "seq");

        entityMetadata.getRootEntity().setTableName(tableName);
        // 默认没选择启用业务单元隔离的时候，直接设置为无权限
        if (!isRight) {
            entityMetadata.getRootEntity().getPermissionDimension().setDimension(
                    "DIM_NULL");
            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(false);
        }

        BasedataField group = (BasedataField) entityMetadata.getFieldByKey("group");
        group.setBaseEntityId(groupEntityId);

        // The org field's functions are changed only when orgFunc is given. Otherwise the template
        // default is kept.
        if (StringUtils.isNotBlank(orgFunc)) {
            // 组织功能
            OrgField org = (OrgField) entityMetadata.getFieldByKey("org");
            org.setOrgFuncs(orgFunc);
        }
    }

    /**
     * Form and entity metadata are read and bound together before the consumer runs, so edits made
     * through either view are saved as one design model.
     */
    private static void modifyMetadata(String id, BiConsumer<FormMetadata, EntityMetadata> consumer) {
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);

        formMetadata.bindEntityMetadata(entityMetadata);

        consumer.accept(formMetadata, entityMetadata);

        // The save uses KMCommonDesignerData, so the ISV check is bypassed. A rejected save is
        // raised as in createNewMeta, so callers do not go on as if the change were stored.
        Map<String, Object> saveResult = new KMCommonDesignerData().save(formMetadata.buildDesignMeta("zh_CN"));
        if (saveResult.get(KMDesignerData.SUCCESS) != null && !(boolean) saveResult.get(KMDesignerData.SUCCESS) && saveResult.get(
                KMDesignerData.ERRORS) != null) {
            throw new KDBizException(((ErrorInfo) ((ArrayList) saveResult.get(KMDesignerData.ERRORS)).get(0)).getError());
        }
    }

    /**
     * 创建新元数据
     *
     * @param number 编码
     * @param name 名称
     * @param modelType 类型
     * @param bizAppId 业务应用pkid
     * @param bizUnitId 业务单元pkid
     * @param parentId 父id
     * @param consumer 调整方法
     * @return 新的formId
     */
    private static String createNewMeta(String number, ILocaleString name, String modelType, String bizAppId,
                                        String bizUnitId, String parentId, Consumer<FormMetadata> consumer) {
        DesignerData designerData = new KMCommonDesignerData();
        Map<String, Object> params = new HashMap<>(16);
        params.put("id", number);
        params.put("name", name);
        params.put("modelType", modelType);
        params.put("bizappid", bizAppId);
        params.put("parentId", parentId);
        // 默认值
        FormMetadata formMetadata = designerData.createBlankMetadata(params);
        formMetadata.setIsv("kingdee");
        formMetadata.getEntityMetadata().setIsv("kingdee");

        // 过滤掉基础资料,主界面的元数据的最后一个字段是避免标记删除,基础资料不需要标记删除字段
        List<EntityItem<?>> items = formMetadata.getEntityMetadata().getItems();
        // Only BaseFormModel drops the trailing item, and only when its id matches. An empty or
        // null item list is left alone.
        if ("BaseFormModel".equals(modelType) && (items != null && !items.isEmpty())) {
            EntityItem<?> entityItem = items.get(items.size() - 1);
            if ("8oq6R4m9CF".equals(entityItem.getId())) {
                items.remove(items.size() - 1);
            }
        }

        // The JS plugin is initialized only when the first item is a FormAp.
        if (!formMetadata.getItems().isEmpty() && formMetadata.getItems().get(0) instanceof FormAp) {
            FormAp rootAp = (FormAp) formMetadata.getItems().get(0);
            KMDesignerData.initializeJsPlugin(rootAp);
        }

        consumer.accept(formMetadata);
        // Serializes the fully adjusted tree, so changes made by the consumer are included. The
        // "zh_CN" argument is passed through to buildDesignMeta as the language for the design
        // content.
        Map<String, Object> content = formMetadata.buildDesignMeta("zh_CN");

        Map<String, Object> saveResult = designerData.save(content);

        // A save failure is raised only when "success" is present and false and "errors" is
        // present. Any other shape of result is treated as success, and the method continues to
        // register the form.
        if (saveResult.get(KMDesignerData.SUCCESS) != null && !(boolean) saveResult.get(KMDesignerData.SUCCESS) && saveResult.get(
                KMDesignerData.ERRORS) != null) {
            // Only the first ErrorInfo is reported, and the other errors are dropped. The cast
            // assumes "errors" holds an ArrayList of ErrorInfo.
            throw new KDBizException(((ErrorInfo) ((ArrayList) saveResult.get(KMDesignerData.ERRORS)).get(0)).getError());
        }
        String formId = formMetadata.getId();

        // Links the new form to the business app and business unit through
        // bos_devportal_unitrelform. This runs only after the metadata save has been accepted.
        DynamicObject unitRelForm = BusinessDataServiceHelper.newDynamicObject(KMDesignerData.BOS_DEVPORTAL_UNITRELFORM);
        unitRelForm.set(KMDesignerData.BIZAPP, bizAppId);
        unitRelForm.set(KMDesignerData.BIZUNIT, bizUnitId);
        unitRelForm.set("form", formId);

        SaveServiceHelper.save(new DynamicObject[]{unitRelForm});

        return formId;
    }

    /**
     * 通过反射调用 initializeJsPlugin 方法，解决生成默认js插件问题
     *
     * @param rootAp 根节点
     */
    private static void initializeJsPlugin(FormAp rootAp) {
        try {
            Method initializeJsPlugin = FormAp.class.getDeclaredMethod("initializeJsPlugin");
            initializeJsPlugin.setAccessible(true);
            initializeJsPlugin.invoke(rootAp);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
        }
    }

    /**
     * 解决生成元数据ISV问题,重写checkisv方法
     */
    static class KMCommonDesignerData extends DesignerData {

        /**
         * Returning null from checkIsv makes every save through this subclass skip the ISV check.
         */
        @Override
        protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
            return null;
        }
    }

}

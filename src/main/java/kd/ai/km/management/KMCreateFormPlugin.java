/*
 * Drives a dialog that creates a knowledge base from a chosen scheme. Schemes are loaded into a
 * card entry, newest first, and the search box filters them by name. Clicking a row unlocks the
 * right-hand edit panel and sets an icon. Typing a name generates both an icon and a code.
 * Pressing OK first passes beforeClick's completeness check. click then runs handleFormSubmission,
 * which validates the input, creates the form metadata, saves two config records copied from the
 * scheme, saves the manager record and grants permissions in a new transaction. If any of those
 * steps fails, it deletes what was already created. Generated icon paths are kept per scheme name
 * as a JSON map in the page cache.
 */
package kd.ai.km.management;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.km.base.KMDesignerData;
import kd.ai.km.management.model.ImageParam;
import kd.ai.km.management.model.KnowledgeCodeGenerator;
import kd.ai.km.management.model.PermAssign;
import kd.ai.km.management.model.PermAssign.PermItemType;
import kd.ai.km.management.model.PermData;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 知识库创建表单插件
 * 负责处理知识库创建过程中的表单交互、数据保存和权限配置
 */
public class KMCreateFormPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener,
        HyperLinkClickListener {

    private static final Logger log = LoggerFactory.getLogger(KMCreateFormPlugin.class);

    /**
     * 系统标识
     */
    private static final String SYSTEM = "ai-km";

    /**
     * 知识库文件夹创建表单，表单名称
     */
    private static final String FOLDERPATH_FORM_NUMBER = "kmcreate";

    /**
     * 知识库配置实体编码
     */
    private static final String KNOWLEDGE_SCHEME_ENTITY_NUMBER = "aikm_repo_scheme";

    /**
     * programme image cache key
     */
    private static final String IMAGE_CACHE_KEY = "programme_images_cache";
    /**
     * 知识库管理实体编码
     */
    private static final String MANAGER_ENTITY = "aikm_knl_manager";

    /**
     * 知识库方案实体编码
     */
    private static final String SCHEME_ENTITY = "aikm_repo_scheme";

    /**
     * 每个权限字段最多只能选择 100 个元素
     */
    private static final int PERM_USER_LIMIT = 100;

    /**
     * 每个字段最多只能选择 100 个元素
     */
    private static final int PERM_ROLE_LIMIT = 100;

    /**
     * 返回之后刷新列表
     */
    private static final String CALLBACK_MANAGE_SCHEME = "callBackManagwScheme";

    /**
     * 字段常量类
     */
    private static final class Fields {
        // 搜索框
        static final String PROGRAMME_SEARCH = "programme_search";

        // 方案实体标签
        static final String PROGRAMME_ENTRYENTITY = "programme_entryentity";

        // 方案ID
        static final String PROGRAMME_ID = "programme_id";

        // 方案名称
        static final String PROGRAMME_NAME = "programme_name";

        // 方案描述
        static final String PROGRAMME_DESC = "programme_desc";

        // 知识库名称
        static final String KNOWLEDGE_NAME = "knowledge_name";

        // 知识库编码
        static final String KNOWLEDGE_NUMBER = "knowledge_number";

        // 知识库描述
        static final String KNOWLEDGE_DESC = "knowledge_desc";

        // 知识库分组
        static final String KNOWLEDGE_GROUP = "knowledge_group";

        // 知识库图标
        static final String KNOWLEDGE_IMAGE = "knowledge_image";
    }

    /**
     * One shared Gson instance reads and writes the page-cache image map. Gson instances are
     * thread-safe, so sharing one across plugin instances is fine.
     */
    private static final Gson gson = new Gson();

    /**
     * The scheme entry is cast once as a CardEntry for row clicks and once as an EntryGrid for
     * hyperlinks, since the same control raises both events. The permission field listeners are
     * attached here so that each view instance gets its own F7 size check.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加按钮监听器
        this.addClickListeners("btnok", "programmelist");

        // 搜索
        ((Search) getControl(Fields.PROGRAMME_SEARCH)).addEnterListener(this);

        // 方案行点击监听
        ((CardEntry) getControl(Fields.PROGRAMME_ENTRYENTITY)).addRowClickListener(this);

        // 方案名称超链接点击监听
        EntryGrid entry = getControl(Fields.PROGRAMME_ENTRYENTITY);
        entry.addHyperClickListener(this);

        // 添加权限字段点击监听
        addAfterPermF7SelectListener();
    }

    /**
     * Order matters here. The group comes from the caller's custom parameter, then every scheme is
     * loaded into the entry. Last, the admin user field is seeded with the current user.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化知识库配置信息
        this.initProgrammeConfig();

        // 复用搜索功能，全量查询
        this.searchProgrammeData(null);

        // 默认指定管理员为当前用户
        long currUserId = RequestContext.get().getCurrUserId();
        // A multi-basedata field is set from an array of primary keys, so the single user id is
        // wrapped into a one-element Object array.
        this.getModel().setValue("perm_admin_user", Collections.singletonList(currUserId).toArray());
    }

    /**
     * The panel is locked first, and selectFirstRow unlocks it only when at least one scheme row
     * exists. An empty scheme list therefore leaves the edit area disabled.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 加锁
        this.lockEdit();
        // 选中第一行，解锁编辑区
        this.selectFirstRow();
    }

    /**
     * 搜索查询触发事件
     *
     * @param searchEnterEvent - 查询事件
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 加锁
        this.lockEdit();

        // 查询符合条件记录
        this.searchProgrammeData(searchEnterEvent.getText());
    }

    /**
     * 方案行点击事件
     *
     * @param evt - 事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 选中行，解锁编辑区
        this.unlockEdit();

        // 处理方案图片
        this.handleImageForSelectedProgramme(evt.getRow());
    }

    /**
     * 超链接点击事件
     *
     * @param evt - 事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the scheme name column acts as a link. The scheme id is read from the same row's id
        // column and opened read-only in a modal window.
        if (Fields.PROGRAMME_NAME.equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            Object currentProgrammeId = this.getModel().getValue(Fields.PROGRAMME_ID, rowIndex);
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(SCHEME_ENTITY);
            bsp.setPkId(currentProgrammeId);
            bsp.setBillStatus(BillOperationStatus.VIEW);
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // beforeClick runs ahead of click. Cancelling the event here stops click from starting
        // creation when the selected scheme fails validateProgrammeMustInput.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            if (!this.validateProgrammeMustInput()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "当前配置方案异常，请点击【+】进入知识库方案配置，检查并完善必填项。", "KMCreateFormPlugin_7", SYSTEM));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 处理按钮点击事件
     *
     * @param evt - 点击鼠标事件
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if ("btnok".equals(key)) {
                // On success the parent view gets the notice. sendFormAction then pushes the
                // parent's pending actions so its list refresh reaches the client before this
                // dialog closes.
                try {
                    handleFormSubmission();
                    this.getView().getParentView()
                            .showSuccessNotification(
                                    ResManager.loadKDString("创建知识库成功。", "KMCreateFormPlugin_0", SYSTEM));

                    // 刷新列表
                    this.getView().sendFormAction(this.getView().getParentView());

                    this.getView().close();
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
            } else if ("programmelist".equals(key)) {
                // Scheme maintenance opens the scheme list in a main tab. Its close callback
                // reloads the scheme entry here, so newly added or edited schemes appear.
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId(SCHEME_ENTITY);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 关闭回调刷新方案查询
                lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_MANAGE_SCHEME));
                this.getView().showForm(lsp);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * 属性变更事件处理
     *
     * @param e - 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read. A name change regenerates the icon and then
        // overwrites the knowledge code, replacing any code typed earlier.
        if ("enable_perm".equals(e.getProperty().getName())) {
            handlePermissionToggle(e.getChangeSet()[0]);
            return;
        }
        if (Fields.KNOWLEDGE_NAME.equals(e.getProperty().getName())) {
            this.handleImageForInputKnowledgeName(e.getChangeSet()[0]);
            // 生成知识库编码
            this.handleGenerateKnowledgeCode(e.getChangeSet()[0]);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        final String actionId = evt.getActionId();

        // Reloads the full scheme list, whatever text is in the search box.
        if (CALLBACK_MANAGE_SCHEME.equals(actionId)) {

            this.searchProgrammeData(null);
        }
    }

    /**
     * 处理表单提交
     */
    private void handleFormSubmission() {
        // 1. 验证选中方案
        this.validateProgrammeSelect();

        // 2. 验证知识库编码
        this.validateKnowledgeNumber();

        // The two validations run before the try block, so their KDBizException reaches click
        // without any cleanup, since nothing has been created yet. The map starts empty so that
        // the rollback's lookups of "km", "kmqa" and "group" return null if entity creation itself
        // failed.
        Map<String, String> entityIds = new HashMap<>(3);
        // createConfig turns true only after both config records are saved. managerId stays at -1
        // until the manager save returns a key. The catch block uses both to decide which records
        // to delete.
        boolean createConfig = false;
        Long managerId = -1L;
        try {
            // 3. 创建实体
            entityIds = this.createKnowledgeBaseEntities();

            // 4. 配置知识库
            this.configureKnowledgeBase(entityIds);
            createConfig = true;

            // 5. 保存知识库管理信息
            managerId = this.saveKnowledgeBaseManager(entityIds);
            // 6. 添加权限信息
            this.assignPermToKnowledgeEntity(managerId);
        } catch (Throwable e) {
            log.error("handleFormSubmission error, {}", e.getMessage());
            String kmEntityId = entityIds.get("km");
            String kmqaEntityId = entityIds.get("kmqa");
            String groupEntityId = entityIds.get("group");
            // Config rows are found by kmformid, which createKnowledgeConfig sets to each form's
            // number. The form numbers must therefore be resolved before the metadata below is
            // deleted.
            if (createConfig) {
                // 删除知识库配置
                String kmEntityNumber = MetadataDao.getNumberById(kmEntityId);
                String kmqaEntityNumber = MetadataDao.getNumberById(kmqaEntityId);
                DeleteServiceHelper.delete("bos_knl_kmconfig",
                        new QFilter("kmformid", "=", kmqaEntityNumber).toArray());
                DeleteServiceHelper.delete("bos_knl_kmconfig",
                        new QFilter("kmformid", "=", kmEntityNumber).toArray());
            }
            // The manager row is deleted by the knowledge code in the form, not by managerId. The
            // code was checked as non-blank before the try block.
            if (managerId > 0) {
                // 删除管理信息
                DeleteServiceHelper.delete(MANAGER_ENTITY,
                        new QFilter("number", "=", this.getModel().getValue(Fields.KNOWLEDGE_NUMBER)).toArray());
            }

            // 清理元数据
            KMDesignerData.deleteFormMetadataIfNotNull(kmqaEntityId);
            KMDesignerData.deleteFormMetadataIfNotNull(kmEntityId);
            KMDesignerData.deleteFormMetadataIfNotNull(groupEntityId);

            // A KDBizException is rethrown as it is, so click() shows its message as a tip; every
            // other failure is wrapped and shown as an error notification.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * 验证是否选中了方案
     */
    private void validateProgrammeSelect() {
        // Uses the card entry's selected rows. validateProgrammeMustInput instead reads the
        // entry's current row index.
        int[] selectRows = ((CardEntry) this.getControl(Fields.PROGRAMME_ENTRYENTITY)).getSelectRows();
        if (selectRows.length == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请选中知识库方案。", "KMCreateFormPlugin_1", SYSTEM));
        }
    }

    /**
     * 验证知识库编码
     */
    private void validateKnowledgeNumber() {
        // A null value in this field reads as empty, so it gets the "must not be empty" message.
        String number = Objects.toString(this.getModel().getValue(Fields.KNOWLEDGE_NUMBER), "");

        // Checks run in this order: blank, then length, then characters. For example, "kb01"
        // passes, "KB01" fails the character rule because of its capitals, and a 13-letter
        // lowercase code fails on length before the pattern is tried.
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(
                    ResManager.loadKDString("知识库编码不能为空。", "KMCreateFormPlugin_2", SYSTEM));
        }
        if (number.length() > 12) {
            throw new KDBizException(
                    ResManager.loadKDString("知识库编码长度不能超过12位。", "KMCreateFormPlugin_3", SYSTEM));
        }
        if (!number.matches("^[a-z0-9]+$")) {
            throw new KDBizException(
                    ResManager.loadKDString("知识库编码只能包含小写字母和数字。", "KMCreateFormPlugin_4", SYSTEM));
        }
    }

    /**
     * 创建知识库相关实体
     */
    private Map<String, String> createKnowledgeBaseEntities() {
        // The code field can be read with toString because validateKnowledgeNumber has just
        // rejected empty input. The returned map's "km", "kmqa" and "group" ids are what the later
        // steps and the rollback read.
        return KMDesignerData.save(this.getModel().getValue(Fields.KNOWLEDGE_NUMBER).toString(),
                (ILocaleString) this.getModel().getValue(Fields.KNOWLEDGE_NAME),
                (Boolean) this.getModel().getValue("enable_perm"),
                false,
                null);
    }

    /**
     * 配置知识库
     *
     * @param entityIds - 实体ID集合
     */
    private void configureKnowledgeBase(Map<String, String> entityIds) {
        // 获取选中行的方案
        int[] selectRows = ((CardEntry) this.getControl(Fields.PROGRAMME_ENTRYENTITY)).getSelectRows();
        // handleFormSubmission has already required a selection, so this return only guards direct
        // calls. The first selected row decides the scheme.
        if (selectRows.length == 0) {
            return;
        }

        Object programmeId = this.getModel().getValue(Fields.PROGRAMME_ID, selectRows[0]);
        MainEntityType schemeEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
        DynamicObject[] schemeEntityDataArr = BusinessDataServiceHelper.load(new Object[] {programmeId},
                schemeEntityType);
        // This is a plain RuntimeException, so after rollback click shows it as an error
        // notification rather than a tip.
        if (schemeEntityDataArr.length == 0) {
            throw new RuntimeException(ResManager.loadKDString("无法找到对应的知识方案数据。",
                    "KMCreateFormPlugin_5", SYSTEM));
        }
        DynamicObject schemeEntityData = schemeEntityDataArr[0];

        MainEntityType configType = EntityMetadataCache.getDataEntityType("bos_knl_kmconfig");
        // One config is built for the km form and one for the kmqa form, each keyed by the form's
        // number. The group form gets no config. Both records go out in a single save call.
        DynamicObject[] configs = new DynamicObject[] {
                createKnowledgeConfig(configType, MetadataDao.getNumberById(entityIds.get("km")), schemeEntityData),
                createKnowledgeConfig(configType,
                        MetadataDao.getNumberById(entityIds.get("kmqa")),
                        schemeEntityData)
        };

        SaveServiceHelper.save(configs);
    }

    /**
     * 创建知识库配置
     */
    private DynamicObject createKnowledgeConfig(MainEntityType configType, String formId, DynamicObject schemeData) {
        DynamicObject config = new DynamicObject(configType);

        // 设置方案信息
        for (IDataEntityProperty property : schemeData.getDataEntityType().getProperties()) {
            // Only simple properties whose names also exist on the config type are copied. Entries
            // and references are skipped.
            if (configType.getProperties().containsKey(property.getName())
                    && property instanceof ISimpleProperty) {

                config.set(property.getName(), schemeData.get(property.getName()));
            }
        }

        // 设置基本信息
        config.set("id", ID.genLongId());
        config.set("number", formId);
        config.set("name", this.getModel().getValue(Fields.KNOWLEDGE_NAME));
        config.set("kmformid", formId);
        config.set("description", this.getModel().getValue(Fields.KNOWLEDGE_DESC));
        config.set("status", "A");
        config.set("filetype", "word,pdf");
        return config;
    }

    /**
     * 保存知识库管理管理信息
     *
     * @param entityIds - 实体ID集合
     */
    private Long saveKnowledgeBaseManager(Map<String, String> entityIds) {
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
        DynamicObject managerData = new DynamicObject(managerType);

        // 设置基本信息
        this.setBasicManagerInfo(managerData, entityIds);

        // 设置权限信息
        this.setManagerPermissions(managerData);

        SaveServiceHelper.save(new DynamicObject[] {managerData});
        // The returned key is the id set in setBasicManagerInfo. assignPermToKnowledgeEntity
        // reloads the record with it, and a value above zero tells the rollback to delete the
        // manager.
        return (Long) managerData.getPkValue();
    }

    /**
     * 设置管理对象基本信息
     */
    private void setBasicManagerInfo(DynamicObject managerData, Map<String, String> entityIds) {
        // masterid is given the same generated value as id. The created org comes from the
        // caller's custom parameter. The group defaults from initProgrammeConfig unless the user
        // changed it.
        long pkId = ID.genLongId();
        managerData.set("id", pkId);
        managerData.set("masterid", pkId);
        managerData.set("ctrlstrategy", "5");
        managerData.set("picturefield", this.getModel().getValue(Fields.KNOWLEDGE_IMAGE));
        managerData.set("name", this.getModel().getValue(Fields.KNOWLEDGE_NAME));
        managerData.set("number", this.getModel().getValue(Fields.KNOWLEDGE_NUMBER));
        managerData.set("desc", this.getModel().getValue(Fields.KNOWLEDGE_DESC));
        managerData.set("creator", RequestContext.get().getCurrUserId());
        managerData.set("createorg", this.getView().getFormShowParameter().getCustomParam("createorg"));
        managerData.set("group", this.getModel().getValue(Fields.KNOWLEDGE_GROUP));
        managerData.set("status", "C");
        managerData.set("enable", "1");
        // The three form ids from createKnowledgeBaseEntities are stored here.
        // assignPermToKnowledgeEntity later reads kmentityid and kmqaentityid back to resolve
        // their form numbers.
        managerData.set("kmentityid", entityIds.get("km"));
        managerData.set("kmqaentityid", entityIds.get("kmqa"));
        managerData.set("kmgroupentityid", entityIds.get("group"));
    }

    /**
     * 设置管理对象权限信息
     */
    private void setManagerPermissions(DynamicObject managerData) {
        // authorizestatus is 0 when permissions are off and 2 when they are on with at least one
        // user or role chosen. It falls back to 1 when they are on but isAllEmpty reports every
        // list empty. For example, permissions on with only the seeded admin user gives 2.
        PermData permData = PermData.fromModel(this.getModel());

        // 检查是否启用权限
        boolean enablePerm = (Boolean) this.getModel().getValue("enable_perm");

        // 设置权限状态
        int authorizeStatus = enablePerm ? 2 : 0;

        // 启用权限但未选择任何用户或角色
        if (authorizeStatus == 2 && permData.isAllEmpty()) {
            authorizeStatus = 1;
        }

        // 设置权限状态
        managerData.set("authorizestatus", authorizeStatus);

        // The eight tag fields are written only when permissions are enabled, and stay unset
        // otherwise.
        if (enablePerm) {
            managerData.set("adminuser_tag", PermData.convertToString(permData.getAdminUsers()));
            managerData.set("adminrole_tag", PermData.convertToString(permData.getAdminRoles()));
            managerData.set("edituser_tag", PermData.convertToString(permData.getEditUsers()));
            managerData.set("editrole_tag", PermData.convertToString(permData.getEditRoles()));
            managerData.set("audituser_tag", PermData.convertToString(permData.getAuditUsers()));
            managerData.set("auditrole_tag", PermData.convertToString(permData.getAuditRoles()));
            managerData.set("viewuser_tag", PermData.convertToString(permData.getViewUsers()));
            managerData.set("viewrole_tag", PermData.convertToString(permData.getViewRoles()));
        }
    }

    /**
     * 知识库赋权，在独立事务中执行；未启用权限时直接跳过。
     *
     * @param managerId - 知识库管理信息
     */
    private void assignPermToKnowledgeEntity(Long managerId) {
        // 未启用授权
        Object enablePerm = this.getModel().getValue("enable_perm");
        // Skips only when enable_perm is an explicit false.
        if (enablePerm instanceof Boolean && !(Boolean) enablePerm) {
            return;
        }

        MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);

        // 获取知识库管理数据
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId,
                managerType);

        if (managerData == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "KMCreateFormPlugin_6", SYSTEM));
        }

        String kmEntityNum = MetadataDao.getNumberById(managerData.get("kmentityid").toString());
        String kmqaEntityNum = MetadataDao.getNumberById(managerData.get("kmqaentityid").toString());

        List<String> entityIds = Arrays.asList(kmEntityNum, kmqaEntityNum);

        // 尝试赋予权限
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                PermData permData = PermData.fromModel(this.getModel());

                // 获取用户权限集
                Map<PermItemType, List<Long>> userPermMap = new EnumMap<>(PermItemType.class);
                userPermMap.put(PermItemType.ADMIN, permData.getAdminUsers());
                userPermMap.put(PermItemType.EDIT, permData.getEditUsers());
                userPermMap.put(PermItemType.AUDIT, permData.getAuditUsers());
                userPermMap.put(PermItemType.VIEW, permData.getViewUsers());

                // 先取消用户授权
                userPermMap.forEach((permType, users) -> {
                    PermAssign.unAssignUser(entityIds, users);
                });
                userPermMap.forEach((permType, users) -> {
                    PermAssign.assignUser(entityIds, users, permType);
                });

                // 获取角色权限集
                Map<PermItemType, List<String>> rolePermMap = new EnumMap<>(PermItemType.class);
                rolePermMap.put(PermItemType.ADMIN, permData.getAdminRoles());
                rolePermMap.put(PermItemType.EDIT, permData.getEditRoles());
                rolePermMap.put(PermItemType.AUDIT, permData.getAuditRoles());
                rolePermMap.put(PermItemType.VIEW, permData.getViewRoles());

                // 先取消角色授权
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
     * 处理查询的方案录入图片
     *
     * @param row - 当前行
     */
    private void handleImageForSelectedProgramme(int row) {
        // 图片处理：是否已经处理，已经处理的不必重新处理，未处理的增加处理
        String programmeName = (String) this.getModel().getValue(Fields.PROGRAMME_NAME, row);
        // Icons are cached per scheme name, so clicking the same scheme again reuses the path from
        // the first click.
        Optional<String> cachedImage = getImageFromCache(programmeName);
        if (cachedImage.isPresent()) {
            // 缓存图片
            this.getModel().setValue(Fields.KNOWLEDGE_IMAGE, cachedImage.get());
            return;
        }

        // 创建图片
        Optional<String> image = ImageParam.createImages(programmeName, FOLDERPATH_FORM_NUMBER);
        // When createImages yields nothing, the icon field keeps its previous value and nothing is
        // cached.
        image.ifPresent(imagePath -> {
            // 缓存图片
            saveImageToCache(programmeName, imagePath);
            this.getModel().setValue(Fields.KNOWLEDGE_IMAGE, imagePath);
        });

    }

    /**
     * 处理录入知识库名称后的图片
     *
     * @param changeData - changed data
     */
    private void handleImageForInputKnowledgeName(ChangeData changeData) {
        Object knowledgeName = changeData.getNewValue();
        // Only a non-empty localized name triggers a new icon. Such icons are built from the
        // model's current name text and are not put in the page cache.
        if (knowledgeName instanceof LocaleDynamicObjectCollection
                && ((LocaleDynamicObjectCollection) knowledgeName).size() > 0) {
            Optional<String> image = ImageParam.createImages(
                    this.getModel().getValue(Fields.KNOWLEDGE_NAME).toString(),
                    FOLDERPATH_FORM_NUMBER);
            image.ifPresent(imagePath -> this.getModel().setValue(Fields.KNOWLEDGE_IMAGE, imagePath));
        }
    }

    /**
     * 根据知识库名称生成知识库编码
     *
     * @param changeData 属性变更数据
     */
    private void handleGenerateKnowledgeCode(ChangeData changeData) {
        Object knowledgeName = changeData.getNewValue();
        // Uses the same non-empty localized-name guard as the icon handler. The generated code
        // replaces the code field, and validateKnowledgeNumber still checks its length and
        // characters at submit.
        if (knowledgeName instanceof LocaleDynamicObjectCollection
                && ((LocaleDynamicObjectCollection) knowledgeName).size() > 0) {
            String name = this.getModel().getValue(Fields.KNOWLEDGE_NAME).toString();
            if (name == null || name.trim().isEmpty()) {
                return;
            }
            String knowledgeCode = KnowledgeCodeGenerator.generateKnowledgeCode(name);
            this.getModel().setValue(Fields.KNOWLEDGE_NUMBER, knowledgeCode);
        }
    }

    /**
     * 从缓存中获取图片
     */
    private Optional<String> getImageFromCache(String programmeName) {
        // The cache holds one JSON object that maps scheme name to icon path. A missing or
        // unparsable value yields an empty Optional, and a parse failure is logged.
        String cacheContent = this.getPageCache().get(IMAGE_CACHE_KEY);
        if (StringUtils.isEmpty(cacheContent)) {
            return Optional.empty();
        }

        try {
            Map<String, String> imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
            }.getType());
            return Optional.ofNullable(imageMap.get(programmeName));
        } catch (Exception e) {
            log.error("Failed to deserialize image cache: cache_key={}, error={}", IMAGE_CACHE_KEY, e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * 保存图片到缓存
     */
    private void saveImageToCache(String programmeName, String imagePath) {
        // This is a read-modify-write of the whole map. An unparsable cache is replaced by a new
        // map holding only this entry, and a repeated name overwrites its old path.
        String cacheContent = this.getPageCache().get(IMAGE_CACHE_KEY);
        Map<String, String> imageMap;

        if (StringUtils.isEmpty(cacheContent)) {
            imageMap = new HashMap<>();
        } else {
            try {
                imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (Exception e) {
                log.error("Failed to deserialize image cache while saving: cache_key={}, error={}", IMAGE_CACHE_KEY,
                        e.getMessage(), e);
                imageMap = new HashMap<>();
            }
        }

        imageMap.put(programmeName, imagePath);
        this.getPageCache().put(IMAGE_CACHE_KEY, gson.toJson(imageMap));
    }

    /**
     * 获取所有缓存的图片路径
     */
    private Set<String> getAllCachedImagePaths() {
        String cacheContent = this.getPageCache().get(IMAGE_CACHE_KEY);
        if (StringUtils.isEmpty(cacheContent)) {
            return Collections.emptySet();
        }

        try {
            Map<String, String> imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
            }.getType());
            // Values are gathered into a set, so two schemes sharing one path give a single entry.
            return new HashSet<>(imageMap.values());
        } catch (Exception e) {
            log.error("Failed to get all cached image paths: cache_key={}, error={}", IMAGE_CACHE_KEY, e.getMessage(),
                    e);
            return Collections.emptySet();
        }
    }

    /**
     * 处理权限开关切换
     *
     * @param changeData - 变更数据
     */
    private void handlePermissionToggle(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        // All eight user and role fields follow the switch. A non-Boolean new value leaves their
        // visibility unchanged.
        if (newValue instanceof Boolean) {
            this.getView().setVisible(
                    (Boolean) newValue,
                    "perm_admin_user",
                    "perm_admin_role",
                    "perm_edit_user",
                    "perm_edit_role",
                    "perm_audit_user",
                    "perm_audit_role",
                    "perm_view_user",
                    "perm_view_role");
        }
    }

    /**
     * 编辑加锁
     */
    private void lockEdit() {
        // flexpanelap_right is the panel that search locks and a row selection unlocks.
        this.getView().setEnable(false, "flexpanelap_right");
    }

    /**
     * 解锁编辑
     */
    private void unlockEdit() {
        this.getView().setEnable(true, "flexpanelap_right");
    }

    /**
     * 选中第一行
     */
    private void selectFirstRow() {
        Object entryData = this.getModel().getValue(Fields.PROGRAMME_ENTRYENTITY);
        if (entryData instanceof DynamicObjectCollection) {
            int size = ((DynamicObjectCollection) entryData).size();
            // The first row is the most recently modified scheme, because of the sort in
            // populateProgrammeEntries.
            if (size > 0) {
                ((CardEntry) this.getControl(Fields.PROGRAMME_ENTRYENTITY)).selectRows(0);
                this.unlockEdit();
            }
        }
    }

    /**
     * 查询方案
     *
     * @param programmeName - 方案名称
     */
    private void searchProgrammeData(String programmeName) {
        // Existing rows are cleared before the query, so an empty result leaves the entry with no
        // rows.
        this.getModel().deleteEntryData(Fields.PROGRAMME_ENTRYENTITY);

        Map<Object, DynamicObject> result;
        // 查询符合条件的对象
        if (StringUtils.isNotBlank(programmeName)) {
            // The filter is a substring match on name. For example, "hr" matches "hr-policy" and
            // "chr-docs". loadFromCache returns a map from primary key to object carrying name,
            // description and modifytime.
            QFilter qFilter = new QFilter("name", "like", "%" + programmeName + "%");
            result = BusinessDataServiceHelper.loadFromCache(SCHEME_ENTITY, "name, description,modifytime",
                    qFilter.toArray());
        } else {
            // 全量查询
            result = BusinessDataServiceHelper.loadFromCache(SCHEME_ENTITY, "name, description,modifytime", null);
        }
        if (MapUtils.isEmpty(result)) {
            return;
        }

        // 填充方案实体
        this.populateProgrammeEntries(result);

        // 刷新方案分录
        this.getView().updateView(Fields.PROGRAMME_ENTRYENTITY);
    }

    /**
     * 填充方案实体
     *
     * @param result - 查询结果
     */
    private void populateProgrammeEntries(Map<Object, DynamicObject> result) {
        // 创建新行
        this.getModel().batchCreateNewEntryRow(Fields.PROGRAMME_ENTRYENTITY, result.size());

        // 按修改时间排序
        List<DynamicObject> sortedSchemas = result.values()
                .stream()
                .sorted(Comparator.comparing(
                        // 比较时间，null值排在后面
                        schema -> schema.getDate("modifytime"), Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());

        int index = 0;
        // 填充数据
        for (DynamicObject scheme : sortedSchemas) {
            try {
                ILocaleString name = scheme.getLocaleString("name");
                String description = scheme.getString("description");

                // 设置方案数据
                this.getModel().setValue(Fields.PROGRAMME_ID, scheme.getPkValue(), index);
                this.getModel().setValue(Fields.PROGRAMME_NAME, name, index);
                this.getModel().setValue(Fields.PROGRAMME_DESC, description, index);
            } finally {
                index++;
            }
        }
    }

    /**
     * 初始化方案配置信息
     */
    private void initProgrammeConfig() {
        // The group is taken from the caller's custom parameter "group". setBasicManagerInfo later
        // saves whatever value this field holds.
        this.getModel().setValue(Fields.KNOWLEDGE_GROUP, this.getView().getFormShowParameter().getCustomParam("group"));

    }

    /**
     * 添加用户、角色权限控制
     */
    private void addAfterPermF7SelectListener() {
        // Registers one selection-size listener on each of the eight permission fields. The four
        // user fields use the user label and limit, and the four role fields use the role label
        // and limit.
        String fieldType = ResManager.loadKDString("用户", "KMEditFormPlugin_4", SYSTEM);
        this.validatePermCount("perm_admin_user", fieldType, PERM_USER_LIMIT);
        this.validatePermCount("perm_edit_user", fieldType, PERM_USER_LIMIT);
        this.validatePermCount("perm_audit_user", fieldType, PERM_USER_LIMIT);
        this.validatePermCount("perm_view_user", fieldType, PERM_USER_LIMIT);

        fieldType = ResManager.loadKDString("角色", "KMEditFormPlugin_5", SYSTEM);
        this.validatePermCount("perm_admin_role", fieldType, PERM_ROLE_LIMIT);
        this.validatePermCount("perm_edit_role", fieldType, PERM_ROLE_LIMIT);
        this.validatePermCount("perm_audit_role", fieldType, PERM_ROLE_LIMIT);
        this.validatePermCount("perm_view_role", fieldType, PERM_ROLE_LIMIT);
    }

    /**
     * 校验权限字段选择数量限制
     *
     * @param field - 字段类型
     * @param type  - 类型
     * @param limit - 限制
     */
    private void validatePermCount(String field, String type, int limit) {
        MulBasedataEdit permControl = this.getControl(field);
        // The message is formatted once, when the listener is registered, with the type label and
        // the limit.
        final String msg = String.format(ResManager.loadKDString("当前已选%1$s数量超过限制，将只保留前%2$s个。",
                "KMEditFormPlugin_6", SYSTEM),
                type, limit);
        permControl.addAfterF7SelectListener(evt -> {
            ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
            // When a selection exceeds the limit, the tip is shown and the field is reset to the
            // first limit rows' keys in selection order. For example, 120 selected rows with a
            // limit of 100 keep rows 1 to 100.
            if (selectedRows.size() > limit) {
                this.getView().showTipNotification(msg);
                this.getModel().setValue(field, selectedRows.stream().limit(limit).map(ListSelectedRow::getPrimaryKeyValue)
                        .toArray());
            }
        });
    }

    /**
     * 完整性检查,针对当前点击的方案，{indexmethod、q、qa、chunksize必配(提示信息)}
     *
     * @return true--可以点击创建，false--不可以点击创建
     */
    private boolean validateProgrammeMustInput() {
        // Returns false when the scheme is missing or its embedding model is unavailable. It also
        // returns false when indexmethod is blank, when qa and q are both "0", or when chunksize
        // is not above zero. For example, qa "0", q "1" and chunksize 500 pass the last three
        // checks.
        Object programmeId = this.getModel().getValue(Fields.PROGRAMME_ID,
                this.getModel().getEntryCurrentRowIndex(Fields.PROGRAMME_ENTRYENTITY));

        DynamicObject programme = QueryServiceHelper.queryOne(SCHEME_ENTITY,
                "indexmethod,q,qa,chunksize",
                new QFilter[] {new QFilter("id", "=", programmeId)});
        if (programme == null) {
            return false;
        }

        String indexMethod = programme.getString("indexmethod");
        if (!this.validateEmbeddingModelAvailable(indexMethod)) {
            return false;
        }

        String qa = programme.getString("qa");
        String q = programme.getString("q");
        int chunkSize = programme.getInt("chunksize");

        return !StringUtils.isBlank(indexMethod)
                && (!"0".equals(qa) || !"0".equals(q))
                && chunkSize > 0;
    }

    /**
     * 验证嵌入模型可用性
     *
     * @param embeddingModelNumber 嵌入模型编号
     * @return true - 可用
     */
    private boolean validateEmbeddingModelAvailable(String embeddingModelNumber) {

        // 预设嵌入模型枚举存在
        EmbeddingModel[] values = EmbeddingModel.values();
        // The number must match an EmbeddingModel constant name exactly, including letter case.
        Set<String> modelNumbers = Arrays.stream(values).map(Enum::name).collect(Collectors.toSet());
        if (!modelNumbers.contains(embeddingModelNumber)) {
            return false;
        }


        // 实际业务开通
        List<Map<String, Object>> instanceList = (List<Map<String, Object>>) AIServiceProxy.invokeAICCServiceMethod("AiccService", "queryInstance", new Object[] {null, null, null});
        // A null or empty instance list counts as unavailable.
        if (null == instanceList || instanceList.isEmpty()) {
            return false;
        }

        // The model is available only if some instance's "service.number" entry equals the
        // scheme's number.
        Set<Object> instanceNumbers = instanceList.stream().map(map -> map.get("service.number")).collect(Collectors.toSet());

        return instanceNumbers.contains(embeddingModelNumber);
    }
}

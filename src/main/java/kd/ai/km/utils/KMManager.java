/*
 * Wraps one knowledge-base manager record and imports files into it as knowledge documents.
 * Getters resolve the knowledge, group and QA entity numbers and types from the record's id fields
 * and cache them per instance. save builds a document and uploads the file to the attachment file
 * service. It then links the file as an attachment and parses it to text with a parser chosen by
 * extension. Last, it runs the save, submit and audit operations in turn, throwing with the
 * collected messages if one fails.
 */
package kd.ai.km.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.openapi.AIKMAPIService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

public class KMManager {
    /**
     * The logger is obtained under AIKMAPIService's class, so this class's messages appear under
     * that name.
     */
    private static final Log logger = LogFactory.getLog(AIKMAPIService.class);
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final List<String> forbiddenExtensions = fileService.getForbiddenExtensions();

    static {
        // "java" and "ts" join the file service's forbidden list, so uploadAttachmentFile skips
        // such files and their attachment gets an empty url.
        forbiddenExtensions.add("java");
        forbiddenExtensions.add("ts");
    }

    /**
     * The manager record loaded by the constructor; every id used by the getters is read from it.
     */
    private final DynamicObject repo;
    /**
     * Lazily filled caches where null means not yet resolved, so a lookup that returns null is
     * repeated on the next call.
     */
    private String kmEntityNumber = null;
    private String kmGroupEntityNumber = null;
    private String qaEntityNumber = null;
    private MainEntityType kmEntityType = null;
    private MainEntityType kmGroupEntityType = null;
    private ParseListener parseListener = null;

    /**
     * Throws error code 102 when no record has this id, so every other method can rely on repo
     * being non-null.
     */
    public KMManager(Long repoId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aikm_knl_manager");
        Map<Object, DynamicObject> repoData = BusinessDataReader.loadFromCache(new Object[] {repoId}, dataEntityType);
        this.repo = repoData.get(repoId);
        if (this.repo == null) {
            throw new KDBizException(
                    new ErrorCode("102",
                            ResManager.loadKDString("知识库不存在，请检查。", "AIKMAPIService_0", SYSTEM_TYPE)));
        }
    }

    /**
     * Returns the raw metadata id; getKMEntityNumber turns it into the entity number.
     */
    public String getKMEntityId() {
        return repo.getString("kmentityid");
    }

    public String getKMEntityNumber() {
        if (kmEntityNumber == null) {
            kmEntityNumber = MetadataDao.getNumberById(repo.getString("kmentityid"));
        }
        return kmEntityNumber;
    }

    public String getKMGroupEntityId() {
        return repo.getString("kmgroupentityid");
    }

    public String getKMGroupEntityNumber() {
        if (kmGroupEntityNumber == null) {
            kmGroupEntityNumber = MetadataDao.getNumberById(repo.getString("kmgroupentityid"));
        }
        return kmGroupEntityNumber;
    }

    public MainEntityType getKMGroupEntityType() {
        if (kmGroupEntityType == null) {
            kmGroupEntityType = EntityMetadataCache.getDataEntityType(getKMGroupEntityNumber());
        }
        return kmGroupEntityType;
    }

    /**
     * Built from getKMEntityNumber, so the first call fills both caches.
     */
    public MainEntityType getKMEntityType() {
        if (kmEntityType == null) {
            kmEntityType = EntityMetadataCache.getDataEntityType(getKMEntityNumber());
        }
        return kmEntityType;
    }

    public String getQAEntityNumber() {
        if (qaEntityNumber == null) {
            qaEntityNumber = MetadataDao.getNumberById(repo.getString("kmqaentityid"));
        }
        return qaEntityNumber;
    }

    /**
     * Generates a fresh long id for the new document and delegates to the full save.
     */
    public Long save(Long groupId, String fileName, byte[] fileData, Consumer<DynamicObject> saveData) {
        Long knlId = ID.genLongId();
        return save(knlId, groupId, fileName, fileData, saveData);
    }

    /**
     * 保存知识库
     *
     * @param saveData 保存知识库时的自定义逻辑
     */
    public Long save(Long id, Long groupId, String fileName, byte[] fileData, Consumer<DynamicObject> saveData) {
        // The SHA-256 hex digest of the raw bytes is stored as the document's file hash.
        String hash = DigestUtils.sha256Hex(fileData);
        DynamicObject data = new DynamicObject(getKMEntityType());
        data.set("id", id);
        data.set("number", "doc-" + id);
        data.set("name", fileName);
        // Only a lowercase ".xls" or ".xlsx" suffix marks the document as excel; "Report.XLSX" is
        // saved as common.
        if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
            data.set("type", "excel");
        } else {
            data.set("type", "common");
        }
        data.set("status", "A");
        data.set("group_id", groupId);
        data.set("org_id", RequestContext.get().getOrgId());
        data.set("filehash", hash);
        data.set("uploadstatus", "I");
        data.set("creator_id", RequestContext.get().getCurrUserId());
        String fileType = FilenameUtils.getExtension(fileName);
        // The file is uploaded and registered as an attachment under the document id before the
        // document itself is saved.
        String url = uploadAttachmentFile(fileName, fileType, fileData);
        saveAttachmentInfo(getKMEntityNumber(), fileName, id, url, fileData.length);
        // Parsed as ordinary knowledge, not QA, from a fresh stream over the same bytes; the text
        // becomes the document's input content.
        String inputContent = parseFileContent(fileType, new ByteArrayInputStream(fileData), url, getKMEntityNumber(), false);
        data.set("inputcontent_tag", inputContent);
        data.set("attachsize", fileData.length);
        // The caller's callback runs after every field is set, so it can override any of them
        // before the save.
        if (saveData != null) {
            saveData.accept(data);
        }
        // Save, submit and audit each run only after the previous one succeeded, so the result of
        // the first failing operation is the one reported.
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("save", getKMEntityNumber(), new DynamicObject[] {data},
                        OperateOption.create());
        if (operationResult.isSuccess()) {
            operationResult = OperationServiceHelper.executeOperate("submit", getKMEntityNumber(),
                    new Object[] {data.getLong("id")}, OperateOption.create());
            if (operationResult.isSuccess()) {
                operationResult = OperationServiceHelper.executeOperate("audit", getKMEntityNumber(),
                        new Object[] {data.getLong("id")}, OperateOption.create());
                if (operationResult.isSuccess()) {
                    return id;
                }
            }
        }
        // Joins every error or validation message, one per line, into an exception with code 103.
        StringBuilder errMsg = new StringBuilder(16);
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
            errMsg.append(operateInfo.getMessage()).append('\n');
        }
        throw new KDBizException(new ErrorCode("103", errMsg.toString()));
    }

    /**
     * Attaches the uploaded file to the document's "attachmentpanelap" panel, marked as uploaded
     * successfully, with the current time as its last-modified time.
     */
    private void saveAttachmentInfo(String entityNumber, String fileName, Long knlPkId, String filePath, long size) {
        Map<String, Object> attachmentMap = new HashMap<>();
        attachmentMap.put("name", fileName);
        attachmentMap.put("entityNum", entityNumber);
        attachmentMap.put("billPkId", knlPkId);
        attachmentMap.put("size", size);
        attachmentMap.put("status", "success");
        attachmentMap.put("lastModified", new Date().getTime());
        attachmentMap.put("url", filePath);
        AttachmentServiceHelper.upload(entityNumber, knlPkId, "attachmentpanelap",
                Collections.singletonList(attachmentMap));
    }

    /**
     * 上传附件文件
     */
    private String uploadAttachmentFile(String fileName, String fileType, byte[] data) {
        // Forbidden extensions are not uploaded and yield ""; a failed upload throws.
        if (!forbiddenExtensions.contains(fileType)) {
            String uploadPath = getKnlFileUploadPath(fileName);
            FileItem fileItem = new FileItem(fileName, uploadPath, new ByteArrayInputStream(data));
            // The service returns the stored path, which replaces the requested one and becomes
            // the attachment url.
            uploadPath = fileService.upload(fileItem);
            if (StringUtils.isBlank(uploadPath)) {
                String message = fileName + "：" + ResManager.loadKDString("文件上传失败，请检查文件服务后重试。",
                        "ImportKnowledgeTask_8", "bos-gptas-km");
                logger.error(message);
                throw new KDBizException(message);
            }
            return uploadPath;
        }
        return "";
    }

    /**
     * Builds root/tenant/account/date/fileName and throws when there is no request context or the
     * tenant or account id is blank.
     */
    private static String getKnlFileUploadPath(String fileName) {
        RequestContext requestContext = RequestContext.get();
        if (null == requestContext) {
            throw new KDBizException(ResManager.loadKDString("上传失败：获取上下文失败。", "ImportKnowledgeTask_15", "bos-gptas-km"));
        }
        // The root is reshaped to start with a slash and drop a trailing one: "files/" becomes
        // "/files", and the default "/" becomes empty.
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：未获取到租户ID。", "ImportKnowledgeTask_16", "bos-gptas-km"));
        }
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(
                    ResManager.loadKDString("上传失败：未获取到数据中心ID。", "ImportKnowledgeTask_17", "bos-gptas-km"));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        // With root "/files", tenant "t1" and account "a1", "a.pdf" is stored at
        // "/files/t1/a1/<yyyyMMdd>/a.pdf".
        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, fileName);
    }

    /**
     * A blank extension returns "" without parsing; otherwise the factory picks a parser from the
     * extension and entity number.
     */
    public String parseFileContent(String fileType, InputStream in, String url, String entityNumber, boolean isQAKnl) {
        if (StringUtils.isBlank(fileType)) {
            return "";
        }
        DocParser parser = FileParseFactory.getParser(fileType, StringUtils.isBlank(entityNumber) ? "" : entityNumber);
        // The split type depends on the extension and on whether the file is QA knowledge.
        parser.setSplitType(KnowledgeUtils.getSplitTypeByExtention(fileType, isQAKnl));
        String content;
        try {
            // Without a listener set on this instance, a no-op listener is used that never asks to
            // stop and ignores progress.
            content = parser.parse(in, url, parseListener == null ? new ParseListener() {
                @Override
                public boolean getStop() {
                    return false;
                }

                @Override
                public void updateProgress(String progress) {

                }
            } : parseListener);
        } catch (IOException e) {
            // An IOException becomes a business exception carrying its text.
            throw new KDBizException(e.toString());
        }
        // Empty parse output and any parser warning are both treated as failures, so only
        // non-blank content without warnings is returned.
        if (StringUtils.isBlank(content)) {
            throw new KDBizException(
                    ResManager.loadKDString("知识内容不能为空。", "ImportKnowledgeTask_18", "bos-gptas-km"));
        }
        String warnMsg = parser.getWarnMsg();
        if (StringUtils.isNotBlank(warnMsg)) {
            throw new KDBizException(warnMsg);
        }
        return content;
    }

    public ParseListener getParseListener() {
        return parseListener;
    }

    /**
     * Set this before save or parseFileContent to get progress updates and to stop a parse; null
     * falls back to the no-op listener.
     */
    public void setParseListener(ParseListener parseListener) {
        this.parseListener = parseListener;
    }
}

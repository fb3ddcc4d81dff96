/*
 * Exposes knowledge-base document operations as open API endpoints, each scoped by a knowledge
 * base id and a group number: synchronous or background upload, upload status tracking, paged and
 * searchable listing, total attachment size, deletion and attachment URL lookup. Each endpoint
 * first validates the two scope arguments with check, builds a KMManager for the repository to
 * resolve entity numbers, and runs a permission check that throws KDBizException when it fails.
 * Background uploads share state with the status endpoints through a UserFileCacheManager keyed by
 * "repoId_groupNumber". An entry is put with status "A", then removed on success or marked "E" on
 * failure, and entries still pending after a while are settled by getUploadFileStatus. Errors come
 * back as failed results rather than exceptions: a KDBizException keeps its own error code and
 * anything else becomes code "101".
 */
package kd.ai.km.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.utils.KMManager;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;

@ApiController(value = "aikmins", desc = "通用知识实例")
public class AIKMInstanceAPIService {
    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    private final static String SYSTEM_TYPE = "ai-km";
    private final static Log logger = LogFactory.getLog(AIKMAPIService.class);
    /**
     * Returns the cached upload entries for the group that still need attention: failed entries
     * plus pending ones. Pending "A" entries older than the timeout are settled here, because the
     * background save may finish long after the request that started it.
     */
    @ApiPostMapping(value = "aikmins/getuploadfilestatus")
    public CustomApiResult<List<UserFileInfo>> getUploadFileStatus(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                                   @ApiParam(value = "分组编码", required = true) String groupNumber) {
        try {
            CustomApiResult<List<UserFileInfo>> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            // Same key format as uploadFileAsync and removeUploadFileStatus, so all three see the
            // same cached entries.
            UserFileCacheManager cacheManager = new UserFileCacheManager(repoId + "_" + groupNumber);
            List<UserFileInfo> cacheUserInfos = cacheManager.get();
            //缓存中文件有对应的知识库中也存在，就是导入成功，则缓存中需要清除(入知识库有异步操作，导入的文件在一定需要的时间后才能在知识库中存在)
            //检查权限
            KMManager kmManager = new KMManager(repoId);
            checkViewPermission(kmManager.getKMEntityNumber());
            // Minutes; the threshold below is 20 * 60 * 1000 = 1,200,000 ms, so an entry created
            // 19 minutes ago is left as "A".
            long timeOut = 20;
            long now = System.currentTimeMillis();
            for (UserFileInfo cacheUserInfo : cacheUserInfos) {
                long diff = now - cacheUserInfo.getCreatedTime();
                if ("A".equals(cacheUserInfo.getStatus())
                        && diff >= (timeOut * 60L * 1000L)) {
                    // uploadFileAsync saves the record under the same id it cached as fileId, so a
                    // record with that id means the background import finished.
                    boolean exists = QueryServiceHelper.exists(kmManager.getKMEntityNumber(), cacheUserInfo.getFileId());
                    if (exists) {
                        // Marked "C" so the removeIf below drops it from the response as well as
                        // from the cache.
                        cacheUserInfo.setStatus("C");
                        cacheManager.remove(cacheUserInfo.getFileId());
                    } else {
                        // Stays in the cache as "E" with a timeout message until the client clears
                        // it through removeUploadFileStatus.
                        cacheUserInfo.setStatus("E");
                        cacheUserInfo.setErrorMsg(String.format(ResManager.loadKDString("已超时过%s分钟,请联系系统管理员。", "AIKMInstanceAPIService_0", SYSTEM_TYPE, new Object[0]), timeOut));

                        cacheManager.update(cacheUserInfo);
                    }
                }
            }
            // Only entries still "A" (younger than the timeout) or "E" are returned.
            cacheUserInfos.removeIf(o -> o.getStatus().equals("C"));
            return CustomApiResult.success(cacheUserInfos);
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }
    /**
     * Removes one cached upload entry by its file id and returns whether the cache manager
     * reported a removal, as the string "true" or "false". Only the status cache changes;
     * knowledge records are left as they are.
     */
    @ApiPostMapping(value = "aikmins/removeloadfilestatus")
    public CustomApiResult<String> removeUploadFileStatus(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                          @ApiParam(value = "分组编码", required = true) String groupNumber,
                                                          @ApiParam(value = "文件Id", required = true) Long id) {
        try {
            CustomApiResult<String> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            //检查权限
            KMManager kmManager = new KMManager(repoId);
            checkDeletePermission(kmManager.getKMEntityNumber());

            UserFileCacheManager cacheManager = new UserFileCacheManager(repoId + "_" + groupNumber);
            boolean result = cacheManager.remove(id);
            return CustomApiResult.success(String.valueOf(result));
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }
    /**
     * Registers the upload in the status cache, starts the import on a background task and returns
     * the generated id at once, before the file is stored. Callers poll getUploadFileStatus to
     * learn the outcome.
     */
    @ApiPostMapping(value = "aikmins/uploadfileasync")
    public CustomApiResult<Long> uploadFileAsync(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                 @ApiParam(value = "分组编码", required = true) String groupNumber,
                                                 @ApiParam(value = "文件") OpenApiFile file) {
        try {
            CustomApiResult<Long> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            //检查权限
            KMManager kmManager = new KMManager(repoId);
            checkNewPermission(kmManager.getKMEntityNumber());

            // The id is generated up front so the cache entry, the saved record and the status
            // check all use one value.
            Long id = ID.genLongId();
            UserFileCacheManager cacheManager = new UserFileCacheManager(repoId + "_" + groupNumber);
            //把文件信息缓存中
            UserFileInfo cacheInfo = UserFileInfo.newCacheUserInfo();
            cacheInfo.setFileId(id);
            cacheInfo.setUserId(groupNumber);
            cacheInfo.setFileName(file.getFileName());
            // A null file makes this call throw, and the generic handler reports it as code "101"
            // before anything is cached.
            cacheInfo.setFileSize(file.getFileData().length);
            cacheInfo.setFileType(FilenameUtils.getExtension(file.getFileName()));
            cacheInfo.setStatus("A");
            // The entry is cached before the task starts, so a status poll made right after this
            // call already sees it as pending.
            cacheManager.put(cacheInfo);
            //后台异步逻辑
            ThreadPools.executeOnce("upload-file-async-" + id, () -> {
                try {
                    Long groupId = getOrCreateGroup(kmManager, groupNumber);
                    // A duplicate throws here, and the catch below records the duplicate message
                    // on the cache entry as an "E" status.
                    checkFileExists(groupId, file, kmManager.getKMEntityNumber());

                    // Uses the overload that takes the pre-generated id, which is what lets
                    // getUploadFileStatus find the record by fileId.
                    kmManager.save(id, groupId, file.getFileName(), file.getFileData(), obj -> {
                    });

                    //文件导入成功，则删除缓存中信息
                    cacheManager.remove(cacheInfo.getFileId());
                } catch (Exception asyncEx) {
                    // Any failure in group creation, the duplicate check or the save ends up here;
                    // the caller already got a success result holding the id.
                    logger.error(asyncEx);
                    cacheInfo.setStatus("E");
                    cacheInfo.setErrorMsg(asyncEx.getMessage());
                    //更新失败信息到缓存中
                    cacheManager.update(cacheInfo);
                }
            });

            return CustomApiResult.success(id);
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }
    /**
     * Throws code "109" unless the current user holds the fixed permission item below on the given
     * entity under app "gai". Used by the list, size, status and URL endpoints.
     */
    private void checkViewPermission(String entityNumber){
        boolean hasViewRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "gai",entityNumber,"47150e89000000ac");
        if(!hasViewRight){
            throw new KDBizException(new ErrorCode("109",ResManager.loadKDString("没有该知识库的【查询】权限。","AIKMInstanceAPI_1",SYSTEM_TYPE,new Object[0])));
        }
    }
    /**
     * Same pattern as checkViewPermission with a different permission item; guards both upload
     * endpoints.
     */
    private void checkNewPermission(String entityNumber){
        boolean hasCreateRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "gai",entityNumber,"47156aff000000ac");
        if(!hasCreateRight){
            throw new KDBizException(new ErrorCode("109",ResManager.loadKDString("没有该知识库的查询权限，不能上传文件。","AIKMInstanceAPI_0",SYSTEM_TYPE,new Object[0])));
        }
    }
    /**
     * Same pattern with a third permission item; guards delete and the removal of cached upload
     * entries.
     */
    private void checkDeletePermission(String entityNumber){
        boolean hasDeleteRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "gai",entityNumber,"4715e1f1000000ac");
        if(!hasDeleteRight){
            throw new KDBizException(new ErrorCode("109",ResManager.loadKDString("没有该知识库的【删除】权限。","AIKMInstanceAPI_2",SYSTEM_TYPE,new Object[0])));
        }
    }
    /**
     * Synchronous upload: resolves or creates the group, rejects duplicates, stores the file and
     * returns the new record id produced by kmManager.save.
     */
    @ApiPostMapping(value = "aikmins/uploadfile")
    public CustomApiResult<Long> uploadFile(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                 @ApiParam(value = "分组编码", required = true) String groupNumber,
                                 @ApiParam(value = "文件") OpenApiFile file) {
        try {
            CustomApiResult<Long> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            //检查权限
            KMManager kmManager = new KMManager(repoId);
            checkNewPermission(kmManager.getKMEntityNumber());

            Long groupId = getOrCreateGroup(kmManager, groupNumber);
            checkFileExists(groupId, file, kmManager.getKMEntityNumber());

            Long id = kmManager.save(groupId, file.getFileName(), file.getFileData(), obj->{});

            return CustomApiResult.success(id);
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * A file is a duplicate only when a record in the same group has the same name and the same
     * SHA-256 hash of the content. The same name with different bytes, or the same bytes under
     * another name, passes. Throws code "103".
     */
    private void checkFileExists(Long groupId, OpenApiFile file, String entityNumber) {
        String hash = DigestUtils.sha256Hex(file.getFileData());
        boolean exists = QueryServiceHelper.exists(entityNumber,
                new QFilter("name", "=", file.getFileName()),
                new QFilter("filehash", "=", hash),
                new QFilter("group.id", "=", groupId));
        if (exists) {
            String msg = String.format(ResManager.loadKDString("[%s]与内容已存在，请勿重复上传。", "ImprotKnowledgeFormPlugin_9", SYSTEM_TYPE,
                    new Object[0]), file.getFileName());
            throw new KDBizException(new ErrorCode("103", msg));
        }
    }

    /**
     * Returns the id of the group whose number equals groupNumber, creating it when none is found.
     * On lookup it takes the first match. A new group uses groupNumber as number, name and long
     * number, is enabled, has status "C", level 0, public visibility and the current org as
     * creator.
     */
    private Long getOrCreateGroup(KMManager kmManager, String groupNumber) {
        // The group entity is resolved from the repository's metadata id, so each knowledge base
        // can have its own group entity.
        String groupEntityNumber = MetadataDao.getNumberById(kmManager.getKMGroupEntityId());
        MainEntityType groupEntityType = EntityMetadataCache.getDataEntityType(groupEntityNumber);
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(groupEntityNumber, new QFilter("number", "=", groupNumber));
        if (!data.isEmpty()) {
            return data.values().iterator().next().getLong("id");
        } else {
            DynamicObject groupData = new DynamicObject(groupEntityType);
            Long id = ID.genLongId();
            groupData.set("id", id);
            groupData.set("number", groupNumber);
            groupData.set("name", groupNumber);
            groupData.set("longnumber", groupNumber);
            groupData.set("enable", "1");
            groupData.set("status", "C");
            groupData.set("level", 0);
            groupData.set("createorg_id", RequestContext.get().getOrgId());
            groupData.set("visiblerange","public");
            SaveServiceHelper.save(groupEntityType, new Object[]{groupData});
            return id;
        }
    }

    /**
     * Shared argument validation for every endpoint: returns a failed result with code "101" for a
     * null repoId or a null or empty groupNumber, and null when both are present. Generic so each
     * endpoint can return it as its own result type.
     */
    @Nullable
    private static <T> CustomApiResult<T> check(Long repoId, String groupNumber) {
        if (repoId == null) {
            return CustomApiResult.fail("101", "repoId can't be null");
        }
        if (groupNumber == null || groupNumber.isEmpty()) {
            return CustomApiResult.fail("101", "groupId can't be null");
        }
        return null;
    }

    /**
     * Pages the group's documents, newest first. With a search term it matches the tag content or
     * the file name, and with includeChunk it attaches the first matching chunk text as "content".
     * The result holds "total", the count of all matches, and "list", the requested page.
     */
    @ApiPostMapping(value = "aikmins/getlist")
    public CustomApiResult<@ApiResponseBody("返回值 id:文件ID,number:编码,name:文件名称,createtime:创建时间,attachsize:容量 content:匹配块（设置包含分块可用)") Map<String, Object>> getList(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                        @ApiParam(value = "分组编码", required = true) String groupNumber,
                                                        @ApiParam(value = "快捷搜索") String search,
                                                        @ApiParam(value = "包含分块") Boolean includeChunk,
                                                        @ApiParam(value = "开始行", required = true) Long start,
                                                        @ApiParam(value = "行数", required = true) Long rows,
                                                        @ApiParam(value = "向量状态") String[] status) {
        logger.info("getList {} {} {} {} {} {}", repoId, groupNumber, search, includeChunk, start, rows);
        CustomApiResult<Map<String, Object>> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        // Negative paging values are clamped to 0; with rows 0 the list is empty but total is
        // still counted.
        start = start < 0 ? 0 : start;
        rows = rows < 0 ? 0 : rows;
        try {
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("group.number", "=", groupNumber));
            // Optional filter on vector upload status; a null array means all statuses.
            if (status != null) {
                qFilters.add(new QFilter("uploadstatus", "in", status));
            }
            includeChunk = includeChunk == null ? Boolean.FALSE : includeChunk;
            if (search != null && !search.isEmpty()) {
                qFilters.add(new QFilter("inputcontent_tag", "like", "%" + search + "%")
                        .or(new QFilter("name", "like", "%" + search + "%")));
            } else {
                // Chunk matching needs a search term, so without one no chunk query runs and no
                // "content" key is set.
                includeChunk = false;
            }
            KMManager kmManager = new KMManager(repoId);
            // The permission check runs after the filters are built but before any query.
            checkViewPermission(kmManager.getKMEntityNumber());
            List<Map<String, String>> list = new ArrayList<>(16);
            Map<Long, Map<String, String>> mapData = new HashMap<>(16);
            // Paging fetches the top start + rows rows and skips the first start. For example
            // start 20 and rows 10 fetch 30 rows and keep indices 20 to 29.
            try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMAPIService_getList", kmManager.getKMEntityNumber(),
                    "id,number,name,createtime,attachsize,uploadstatus", qFilters.toArray(new QFilter[0]),
                    "createtime desc", (int) (start + rows))) {
                int index = 0;
                for (Row row : ds) {
                    if (index >= start) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put("id", row.getString("id"));
                        map.put("number", row.getString("number"));
                        map.put("name", row.getString("name"));
                        map.put("createtime", row.getString("createtime"));
                        map.put("attachsize", row.getString("attachsize"));
                        map.put("uploadstatus", row.getString("uploadstatus"));
                        // mapData indexes the same map objects held in list, so chunk text added
                        // later through mapData shows in the returned list.
                        mapData.put(row.getLong("id"), map);
                        list.add(map);
                    }
                    index++;
                }
            }
            if (includeChunk) {
                List<Long> ids = new ArrayList<>(mapData.size());
                mapData.forEach((k, v) -> ids.add(k));
                // Only chunks of documents on the current page whose segment text contains the
                // search term are read.
                try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMAPIService_getList_Chunk", kmManager.getKMEntityNumber(),
                        "id,segmententity.segment_tag",
                        new QFilter[]{new QFilter("id", "in", ids),
                                new QFilter("segmententity.segment_tag", "like", "%" + search + "%")}, "createtime,segmententity.seq")) {
                    for (Row row : ds) {
                        Map<String, String> map = mapData.get(row.getLong("id"));
                        // Rows come ordered by segment seq, so the containsKey check keeps only
                        // the first matching chunk of each document.
                        if (map != null && !map.containsKey("content")) {
                            map.put("content", row.getString("segmententity.segment_tag"));
                        }
                    }
                }
            }
            Map<String, Object> result = new HashMap<>(16);
            // Total uses the same filters as the page query but no row limit, so it counts every
            // match.
            int count = ORM.create().count("AIKMAPIService_getList", kmManager.getKMEntityNumber(), qFilters.toArray(new QFilter[0]));
            result.put("total", count);
            result.put("list", list);
            return CustomApiResult.success(result);
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Sums attachsize over every document in the group and returns 0 when the group has none.
     */
    @ApiPostMapping(value = "aikmins/getattachsize")
    public CustomApiResult<Long> getAttachSize(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                               @ApiParam(value = "分组编码", required = true) String groupNumber) {
        CustomApiResult<Long> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        try {
            KMManager kmManager = new KMManager(repoId);
            checkViewPermission(kmManager.getKMEntityNumber());

            Long result = 0L;
            try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMAPIService_getAttachSize", kmManager.getKMEntityNumber(),
                    "attachsize", new QFilter[]{new QFilter("group.number", "=", groupNumber)}, "id")) {
                for (Row row : ds) {
                    Long attachsize = row.getLong("attachsize");
                    result += attachsize;
                }
            }
            return CustomApiResult.success(result);
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Deletes the given documents after checking that each belongs to groupNumber, and returns how
     * many ids were sent to the delete operation. Ids that load no record are skipped, so the
     * count can be lower than the request.
     */
    @ApiPostMapping(value = "aikmins/delete")
    public CustomApiResult<Integer> delete(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                           @ApiParam(value = "分组编码", required = true) String groupNumber,
                                           @ApiParam(value = "待删除的ID", required = true) List<Long> ids) {
        CustomApiResult<Integer> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        try {
            KMManager kmManager = new KMManager(repoId);
            checkDeletePermission(kmManager.getKMEntityNumber());
            DynamicObject[] datas = BusinessDataReader.load(ids.toArray(), kmManager.getKMEntityType(), true);
            for (DynamicObject d : datas) {
                DynamicObject group = d.getDynamicObject("group");
                // A single record from another group rejects the whole request with code "105"
                // before anything is changed.
                if (!group.getString("number").equals(groupNumber)) {
                    return CustomApiResult.fail("105", "invalid ids.");
                }
            }
            if (datas.length == 0) {
                return CustomApiResult.success(0);
            }
            Object[] newIds = new Object[datas.length];
            List<Object> auditIds = new ArrayList<>(16);
            int i = 0;
            for (DynamicObject d : datas) {
                newIds[i++] = d.getLong("id");
                // Records with status "C" are collected so they can be unaudited before the delete
                // runs.
                if (d.getString("status").equals("C")) {
                    auditIds.add(d.getLong("id"));
                }
            }

            OperationResult operationResult = new OperationResult();
            // Starts as success so the delete still runs when no record needs unauditing.
            operationResult.setSuccess(true);
            if (!auditIds.isEmpty()) {
                operationResult = OperationServiceHelper.executeOperate("unaudit", kmManager.getKMEntityNumber(),
                        auditIds.toArray(), OperateOption.create());
            }
            // If the unaudit fails, the delete is not attempted and the unaudit errors are
            // returned below.
            if (operationResult.isSuccess()) {
                OperateOption operateOption = OperateOption.create();
                // Passes the QA entity number to the delete operation as the variable
                // "bindentityid".
                operateOption.setVariableValue("bindentityid", kmManager.getQAEntityNumber());
                operationResult = OperationServiceHelper.executeOperate("delete", kmManager.getKMEntityNumber(),
                        newIds, operateOption);
                if (operationResult.isSuccess()) {
                    return CustomApiResult.success(newIds.length);
                }
            }
            // Joins the messages of whichever operation failed last, one per line, into a code
            // "101" failure.
            StringBuilder errMsg = new StringBuilder(16);
            for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
                errMsg.append(operateInfo.getMessage()).append('\n');
            }
            return CustomApiResult.fail("101", errMsg.toString());
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Returns a map from each attachment key to the URL of the first attachment under it: the
     * download URL when isDownload is true, otherwise the preview URL. Each requested record must
     * belong to groupNumber.
     */
    @ApiPostMapping(value = "aikmins/geturl")
    public CustomApiResult<Map<String, String>> getPreviewUrl(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                              @ApiParam(value = "分组编码", required = true) String groupNumber,
                                                              @ApiParam(value = "文章Id", required = true) Long[] id,
                                                              @ApiParam(value = "是否下载Url", required = true) Boolean isDownload) {
        CustomApiResult<Map<String, String>> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        try {
            KMManager kmManager = new KMManager(repoId);
            checkViewPermission(kmManager.getKMEntityNumber());
            DynamicObject[] datas = BusinessDataReader.load(id, kmManager.getKMEntityType(), true);
            for (DynamicObject data : datas) {
                DynamicObject group = data.getDynamicObject("group");
                if (!group.getString("number").equals(groupNumber)) {
                    return CustomApiResult.fail("105", "invalid ids.");
                }
            }

            // The attachment panel key "attachmentpanelap" selects which attachments are read for
            // the requested ids.
            Map<String, List<Map<String, Object>>> map = AttachmentServiceHelper.getAttachments(kmManager.getKMEntityNumber(),
                    id, "attachmentpanelap", true);
            if (!map.isEmpty()) {
                Map<String, String> resultMap = new HashMap<>(16);
                for (Map.Entry<String, List<Map<String, Object>>> kv : map.entrySet()) {
                    String url = isDownload ? (String) kv.getValue().get(0).get("url") : (String) kv.getValue().get(0).get("previewurl");
                    resultMap.put(kv.getKey(), url);
                }
                return CustomApiResult.success(resultMap);
            } else {
                // No attachments for any requested id yields code "101" instead of an empty map.
                return CustomApiResult.fail("101", "no files.");
            }
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }
}

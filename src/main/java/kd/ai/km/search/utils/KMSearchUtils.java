/*
 * Turns vector search hits into KMSearchResult objects, filling in each hit's text and the file or
 * record it came from. getKMSearchResultByVector loads the attachment rows for every hit's
 * knowledge id with one bos_attachment query. It then loops over the hits in input order. For each
 * hit it picks the chunk text, using getQAChunkContent for question chunks. It then passes the
 * result to one of five private setters, chosen by the chunk type and by whether an attachment or
 * an associated knowledge exists. Question hits run their own per-hit queries against their
 * entity, while document hits reuse the batch-loaded rows.
 */
package kd.ai.km.search.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.search.model.KMSearchResult;
import kd.ai.km.service.KMDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

public class KMSearchUtils {


    public static List<KMSearchResult> getKMSearchResultByVector(List<VectorResult> vectorResults,
                                                                  boolean formatChunk, boolean isRelativeUrl, boolean isQContentOnly) {
        // A null or empty input returns an empty list and runs no query.
        if (CollectionUtils.isEmpty(vectorResults)) {
            return new ArrayList<>(0);
        }

        // 批量查询文件信息
        List<String> knlIds = vectorResults.stream()
                .map(v -> v.getChunk().getKnowledgeId().toString())
                .collect(Collectors.toList());

        // One query covers all hits, matching finterid against the knowledge ids given as strings.
        // An id shared by several chunks of one document appears once per chunk in the in-list.
        DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment",
                "fattachmentname,fbilltype,finterid,fextname,ffileid,fattachmentsize",
                new QFilter[]{new QFilter("finterid", "in", knlIds)});

        // When several attachment rows share one finterid, the first one is used.
        Map<Long, DynamicObject> attachmentMap = attachments.stream()
                .collect(Collectors.toMap(a -> a.getLong("finterid"), a -> a, (first, second) -> first));

        List<KMSearchResult> results = new ArrayList<>(vectorResults.size());

        for (VectorResult vectorResult : vectorResults) {
            KMSearchResult result = new KMSearchResult();
            Chunk chunk = vectorResult.getChunk();
            String entityId = chunk.getEntityId();

            // Business id is fixed at 0 for every result.
            result.setBusinessId(0L);
            String chunkType = chunk.getChunkType();
            // isQ is true for both "QA" and "Q" chunk types and drives both the text choice and
            // the source lookup below.
            boolean isQ = "QA".equals(chunkType) || "Q".equals(chunkType);
            // A "Q" chunk with isQContentOnly keeps its raw content and skips the JSON merge,
            // while "QA" chunks always go through getQAChunkContent.
            if ("Q".equals(chunkType) && isQContentOnly) {
                result.setChunk(chunk.getContent());
            }else if (isQ) {
                result.setChunk(getQAChunkContent(chunk, formatChunk));
            } else {
                // Non-question chunks prefer the extend content when it is not empty, and
                // otherwise fall back to the content.
                if (StringUtils.isNotEmpty(chunk.getExtendContent())) {
                    result.setChunk(chunk.getExtendContent());
                } else {
                    result.setChunk(chunk.getContent());
                }
            }
            result.setChunkId(chunk.getId());
            Long knlId = chunk.getKnowledgeId();
            result.setFileId(knlId);

            // Question chunks ignore attachmentMap and look up their source on their own entity
            // (entityId) by knowledge id. The order is an attached file first, then an associated
            // knowledge name, then the knowledge base name plus the record name.
            if (isQ) {
                // QA对
                DynamicObject attachment = QueryServiceHelper.queryOne(entityId, "attachment.fbasedataid_id",
                        new QFilter[] {new QFilter("id", "=", knlId)});
                String associateKnlName = getAssociateKnlName(entityId, chunk.getKnowledgeId());
                // A missing row and an attachment id of 0 both count as no attachment.
                if (null != attachment && 0 != attachment.getLong("attachment.fbasedataid_id")) {
                    setQAResultWithAttachment(result, attachment.getLong("attachment.fbasedataid_id"), isRelativeUrl);
                } else if (StringUtils.isNotBlank(associateKnlName)) {
                    setQAResultWithAssociateKnl(result, entityId, knlId, associateKnlName);
                } else {
                    setQAResultWithoutAttchAndKnl(result, entityId, knlId);
                }
            } else if (attachmentMap.containsKey(knlId)) {
                // 文档有附件
                DynamicObject attachmentInfo = attachmentMap.get(knlId);
                setDocResultWithAttachment(result, attachmentInfo, isRelativeUrl);
            } else {
                // 文档无附件
                setDocResultWithoutAttachment(result, entityId, knlId);
            }
            // 写死属性
            result.setNeedCached(true);
            // Order comes from the chunk sequence, while the page number 0 and similarity 1.0 are
            // constants. The list therefore keeps the order of the input hits.
            result.setOrder(chunk.getChunkSeq());
            result.setPageNum(0);
            // Repo id is set to the knowledge id, the same value as fileId.
            result.setRepoId(knlId);
            result.setSimilarity(1.0d);
            results.add(result);
        }
        return results;
    }


    /**
     * Content is parsed as JSON holding the question under "Q", and the answer is taken from the
     * extend content, with null treated as "". For example, content {"Q":"How?"} with extend "Do
     * X" gives "问题：How?\n答案：Do X" when formatChunk is true. When it is false, it gives the JSON
     * with "A":"Do X" added.
     */
    public static String getQAChunkContent(Chunk chunk, boolean formatChunk) {
        String chunkContent = chunk.getContent();
        // Blank content returns "" before any parsing.
        if (StringUtils.isBlank(chunkContent)){
            return "";
        }
        String extendContent = chunk.getExtendContent();
        if (null == extendContent) {
            extendContent = "";
        }

        try {
            JSONObject qaJson = JSON.parseObject(chunkContent);
            if (qaJson.containsKey("Q") && StringUtils.isNotBlank(qaJson.getString("Q"))) {
                String question = qaJson.getString("Q");
                String result;
                if (formatChunk){
                    result = "问题：" + question + "\n答案：" + extendContent;
                }else {
                    qaJson.put("A", extendContent);
                    result = qaJson.toJSONString();
                }
                return result;
            }
        }catch (Exception ignore){
            // When parsing throws, the raw content and the extend content are joined with "-". For
            // example, content "abc" and extend "Do X" give "abc-Do X".
            return chunkContent + "-" + extendContent;
        }
        // Valid JSON whose "Q" is missing or blank yields "".
        return "";
    }

    /**
     * Returns "" when the QA record is not found. A found record may still hold a blank name,
     * which the caller also treats as having no associated knowledge.
     */
    private static String getAssociateKnlName(String qaEntityNumber, Long qaKnlId){
        DynamicObject qaKnlData = QueryServiceHelper.queryOne(qaEntityNumber, "associateknl.name",
                new QFilter[] {new QFilter("id", "=", qaKnlId)});
        if (null == qaKnlData){
           return "";
        }else{
            return qaKnlData.getString("associateknl.name");
        }
    }

    private static void setQAResultWithAttachment(KMSearchResult result, Long attachmentId, boolean isRelativeUrl) {
        // Reads the bd_attachment row whose id came from the QA record's attachment field.
        DynamicObject attachmentInfo = QueryServiceHelper.queryOne("bd_attachment",
                "name,size,url,type",
                new QFilter[] {new QFilter("id", "=", attachmentId)});
        String fileName = attachmentInfo.getString("name");
        String fileSize = attachmentInfo.getString("size");
        String fileUrl = attachmentInfo.getString("url");
        String fileExtName = attachmentInfo.getString("type");
        result.setFileName(fileName);
        result.setFilePath(fileUrl);
        result.setFileType(fileExtName);
        result.setFileSize(fileSize);
        result.setTitle(fileName);
        // In relative mode the stored url is returned as is; otherwise UrlService turns it into a
        // preview url.
        result.setUrl(isRelativeUrl ? fileUrl : UrlService.getAttachmentPreviewUrl(fileUrl));
    }

    /**
     * Title and file name show the associated knowledge name, while url and path hold the QA
     * record's own name. Type and source are "bill" and size is "0". If the record is not found,
     * the result gets no file details.
     */
    private static void setQAResultWithAssociateKnl(KMSearchResult result, String qaEntityNumber, Long qaKnlId, String associateKnlName) {
        DynamicObject qaData = QueryServiceHelper.queryOne(qaEntityNumber, "name",
                new QFilter[] {new QFilter("id", "=", qaKnlId)});
        if (null != qaData){
            String qaName = qaData.getString("name");
            result.setFileName(associateKnlName);
            result.setUrl(qaName);
            result.setFilePath(qaName);
            result.setTitle(associateKnlName);
            result.setFileType("bill");
            result.setFileSize("0");
            result.setSource("bill");
        }
    }

    /**
     * Title joins the localized name of the knowledge base manager and the record name with "-",
     * e.g. "HR KB-Leave policy". The same text is used as the file name.
     */
    private static void setQAResultWithoutAttchAndKnl(KMSearchResult result, String qaEntityNumber, Long qaKnlId) {
        DynamicObject knlData = QueryServiceHelper.queryOne(qaEntityNumber, "name",
                new QFilter[] {new QFilter("id", "=", qaKnlId)});
        if (null != knlData){
            String knlName = knlData.getString("name");
            DynamicObject manager = KMDataService.create().getManagerByQAEntityNumber(qaEntityNumber);
            String kmName = manager.getLocaleString("name").getLocaleValue();
            String title = kmName + "-" + knlName;
            result.setFileName(title);
            result.setUrl(knlName);
            result.setFilePath(knlName);
            result.setTitle(title);
            result.setFileType("bill");
            result.setFileSize("0");
            result.setSource("bill");
        }
    }

    /**
     * Fills the result from the batch-loaded bos_attachment row, with ffileid used both as the
     * path and as the source of the url. Size is set only when it is not blank, and is otherwise
     * left unset.
     */
    private static void setDocResultWithAttachment(KMSearchResult result, DynamicObject attachmentInfo, boolean isRelativeUrl) {
        result.setFileName(attachmentInfo.getString("fattachmentname"));
        String url = attachmentInfo.getString("ffileid");
        result.setFilePath(url);
        result.setFileType(attachmentInfo.getString("fextname"));
        String attachmentSize = attachmentInfo.getString("fattachmentsize");
        if (StringUtils.isNotBlank(attachmentSize)) {
            result.setFileSize(attachmentSize);
        }
        result.setTitle(attachmentInfo.getString("fattachmentname"));
        result.setUrl(isRelativeUrl ? url : UrlService.getAttachmentPreviewUrl(url));
    }

    /**
     * For a document record without an attachment, its name fills the file name, title, url and
     * path. If the record is not found, the result gets no file details.
     */
    private static void setDocResultWithoutAttachment(KMSearchResult result, String entityNumber, Long knlId) {
        DynamicObject knlData = QueryServiceHelper.queryOne(entityNumber, "name",
                new QFilter[] {new QFilter("id", "=", knlId)});
        if (null != knlData){
            String knlName = knlData.getString("name");
            result.setFileName(knlName);
            result.setUrl(knlName);
            result.setFilePath(knlName);
            result.setTitle(knlName);
            result.setFileType("bill");
            result.setFileSize("0");
            result.setSource("bill");
        }
    }

}

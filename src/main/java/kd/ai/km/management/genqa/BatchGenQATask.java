/*
 * Runs as a scheduled task that asks a language model to generate question-answer pairs for a list
 * of knowledge records, and keeps the results in a distributed cache keyed by page id. execute
 * loads each record's text, and long text is rebuilt from stored segments packed into pieces. For
 * each record, getGenQAList spreads the requested count over the pieces with distributeQA, builds
 * one prompt per piece with getFinalPrompt and parses the model's JSON reply. New pairs are merged
 * with those already cached for the record and written back once after the loop. Progress,
 * per-record errors and a summary go to the caller through feedbackProgress and
 * feedbackCustomdata.
 */
package kd.ai.km.management.genqa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量生成问答对
 */
public class BatchGenQATask extends AbstractTask {
    private static final Logger log = LoggerFactory.getLogger(BatchGenQATask.class);
    /**
     * Resource group passed to every ResManager.loadKDString call for localized text.
     */
    private static final String SYSTEM_TYPE = "ai-km";

    /**
     * This is a limit in characters, not tokens. Text longer than this is rebuilt from segments,
     * and getChunks packs segments into pieces no longer than this unless one segment alone
     * exceeds it.
     */
    private static final int DEFAULT_TOKEN_LIMIT = 4000;
    /**
     * Holds, per pageId, a JSON map from knowledge id string to that record's generated pairs, so
     * a later run in continue mode can see what was produced before.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("GenQACache", new DistributeCacheHAPolicy(true, true));

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(3);
        checkIsStop();
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "KMGenQAFormTask_0", SYSTEM_TYPE), null);

        // 用户提示词
        String prompt = (String) map.get("prompt");
        returnData.put("prompt", prompt);
        // 实体
        String entityNumber = (String) map.get("entityNumber");
        // 知识ID
        List<Long> ids = (List<Long>) map.get("ids");
        // 未传生成数量时默认为5
        int genCount = 5;
        Object genCountParam = map.get("genCount");
        if (genCountParam != null) {
            // Accepts an Integer or a numeric String because it parses toString(); anything else
            // throws NumberFormatException before any record is processed.
            genCount = Integer.parseInt(genCountParam.toString());
        }
        String pageId = (String) map.get("pageId");
        // Continue mode is switched on by the key's presence alone; its value is never read.
        boolean isContinueGen = map.containsKey("isContinueGen");
        String securityPrompt = (String) map.get("securityPrompt");
        String msg = ResManager.loadKDString("正在处理第%1$s/%2$s份知识：%3$s", "KMGenQAFormTask_1", SYSTEM_TYPE);

        // 之前已生成的问答对存在缓存中
        Map<Object, List<Map<String, Object>>> data = new HashMap<>(1); // knowledgeId-> QA List
        // Keys read back from JSON are strings, which is why every lookup below uses pk.toString()
        // rather than the raw id.
        String existDataStr = (String) cache.get(pageId);
        if (StringUtils.isNotBlank(existDataStr)) {
            Map<Object, List<Map<String, Object>>> existData = SerializationUtils.fromJsonString(existDataStr, Map.class);
            if (existData != null && !existData.isEmpty()) {
                data.putAll(existData);
            }
        }
        // 按知识加载内容
        List<GenQAContent> contentDatas = getContentListByKnlId(entityNumber, ids);

        int progressCount = 1;
        // 成功处理的数量
        int successCount = 0;
        List<String> errorInfos = new ArrayList<>(10);
        // fileCount is the number of requested ids, not of loaded records, so progress and the
        // summary are measured against it even when fewer records were found.
        int fileCount = ids.size();
        // Loops over the loaded records; an id that matches no record is not loaded, so it is
        // left out and counts among the files that did not succeed.
        while (progressCount <= contentDatas.size()) {
            checkIsStop();
            // Integer math with the multiply first: record 2 of 4 gives 10 + 160 / 4 = 50, and the
            // last record reaches 90.
            int progressPercent = 10 + 80 * progressCount / fileCount;
            feedbackProgress(progressPercent, String.format(msg, progressCount, fileCount,
                    ResManager.loadKDString("获取问答", "KMGenQAFormTask_2", SYSTEM_TYPE)), null);
            GenQAContent contentData = contentDatas.get(progressCount - 1);
            Object pk = contentData.getKnlId();
            String subject = contentData.getKnlName();
            Object groupId = contentData.getGroupId();
            // Advanced before the call so a failure below still moves on to the next record;
            // messages after this point therefore use progressCount - 1.
            progressCount++;
            long startTime = new Date().getTime();
            try {
                List<Map<String, Object>> qaList = getGenQAList(entityNumber, prompt, contentData, genCount,
                        securityPrompt, isContinueGen, data.get(pk.toString()));
                long currentTime = new Date().getTime();
                long timeCost = currentTime - startTime;
                log.info("GenQA time cost:{}", timeCost);
                feedbackProgress(progressPercent, String.format(msg, progressCount - 1, fileCount,
                        ResManager.loadKDString("暂存问答", "KMGenQAFormTask_3", SYSTEM_TYPE)), null);

                if (!qaList.isEmpty()) {
                    qaList.forEach(q -> q.put("groupId", groupId));
                }

                // 把已有的和新生成的合并起来放缓存里
                if (data.containsKey(pk.toString())) {
                    // New pairs come first and the earlier ones follow, so continue mode
                    // accumulates pairs across runs instead of replacing them.
                    qaList.addAll(data.get(pk.toString()));
                }
                data.put(pk.toString(), qaList);
                successCount++;
            } catch (KDException e) {
                long stopCost = new Date().getTime() - startTime;
                log.info("Stop gen cost:{}", stopCost);
                throw e;
            } catch (Exception e) {
                errorInfos.add(subject + ":" + e.getMessage());
                log.error(subject + " GenQA error:", e);
            }
        }

        // Written once after all records, under the same pageId, replacing the cached value with
        // the merged map.
        cache.put(pageId, SerializationUtils.toJsonString(data));
        // One successful record is enough for success to be "true"; errorInfos still lists the
        // records that failed.
        if (successCount > 0) {
            returnData.put("success", "true");
        } else {
            returnData.put("success", "false");
        }
        returnData.put("fileCount", fileCount);
        returnData.put("genCount", genCount);
        returnData.put("successCount", successCount);
        returnData.put("errorInfos", SerializationUtils.toJsonString(errorInfos));
        returnData.put("securityPrompt", securityPrompt);
        returnData.put("lastConfigs", map.get("lastConfigs"));
        feedbackCustomdata(returnData);
    }

    /**
     * Builds the text as the optional security prompt, then the user prompt, then the first-run or
     * continue template, and fills each placeholder with one replace. Because replace runs over
     * the whole text, placeholders written in the user prompt are filled too.
     */
    private String getFinalPrompt(String prompt, String entityNumber, String subject, String article,
            String securityPrompt, int genCount, boolean isContinueGen, List<Map<String, Object>> existQAList) {
        StringBuilder finalPrompt = new StringBuilder();
        if (StringUtils.isNotBlank(securityPrompt)) {
            finalPrompt.append(securityPrompt).append("\n");
        }
        finalPrompt.append(prompt);

        finalPrompt.append(isContinueGen ? getContinueGenQAPrompt() : getFirstGenQAPrompt());
        String finalPromptContent = finalPrompt.toString();
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        // A chunk size of 0 in the split config falls back to 200, which becomes the question
        // length limit in the template.
        int chunkSize = splitConfig.getChunkSize() != 0 ? splitConfig.getChunkSize() : 200;
        finalPromptContent = finalPromptContent.replace("{{content}}", article);
        // existQA is only filled in continue mode; the first-run template has no such placeholder.
        if (isContinueGen) {
            finalPromptContent = finalPromptContent.replace("{{existQA}}", formatExistQAList(existQAList));
        }
        finalPromptContent = finalPromptContent.replace("{{subject}}", subject);
        finalPromptContent = finalPromptContent.replace("{{chunkSize}}", chunkSize + "");
        finalPromptContent = finalPromptContent.replace("{{count}}", genCount + "");
        return finalPromptContent;
    }

    private String getFirstGenQAPrompt() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n请根据文章内容，生成关于<<{{subject}}>>的问答对。\n"
                + "# 输出要求:\n"
                + "严格按照以 `[{\"question\":?,\"answer\":?}]` 的json列表格式输出结果。question的长度不能超过{{chunkSize}}字。\n"
                + "若指定了生成数量，则严格按照给定的数量输出，若文档内容不足以直接提取足够的问题，请合理扩展或举例。\n"
                + "\n"
                + "# 文章内容:\n"
                + " {{content}}");
        return builder.toString();
    }

    /**
     * Same output rules as the first-run template, plus the existing pairs and a rule against
     * repeating them.
     */
    private String getContinueGenQAPrompt() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n请根据文章内容以及已有问答对，生成关于<<{{subject}}>>的问答对。\n"
                + "# 输出要求:\n"
                + "严格按照以 `[{\"question\":?,\"answer\":?}]` 的json列表格式输出结果。question的长度不能超过{{chunkSize}}字。\n"
                + "生成的问答对不能与已有问答对重复。\n"
                + "\n"
                + "# 文章内容:\n"
                + " {{content}}\n"
                + "\n"
                + "#已有问答对:\n"
                + " {{existQA}}");
        return builder.toString();
    }

    /**
     * Numbers pairs from 1 as Q1/A1, Q2/A2, with a blank line after each pair. Null or empty input
     * yields an empty string, which leaves the existing-pairs section blank.
     */
    private String formatExistQAList(List<Map<String, Object>> existQAList) {
        StringBuilder sb = new StringBuilder();
        if (existQAList == null || existQAList.isEmpty()) {
            return sb.toString();
        }
        int index = 1;
        for (Map<String, Object> qa : existQAList) {
            sb.append("Q").append(index).append("：").append(qa.get("question")).append("\n");
            sb.append("A").append(index).append("：").append(qa.get("answer")).append("\n\n");
            index++;
        }
        return sb.toString();
    }

    /**
     * Uses only the first entry of the comma-separated separator setting; a blank setting or blank
     * first entry falls back to a newline.
     */
    private String getSeparator(String entityNumber) {
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        String separators = splitConfig.getSeparators();
        String defaultSeparators = "\n";
        if (StringUtils.isBlank(separators)) {
            return defaultSeparators;
        }
        String[] separatorArray = separators.split(",");
        if (separatorArray.length > 0 && StringUtils.isNotBlank(separatorArray[0])) {
            return separatorArray[0];
        }
        return defaultSeparators;
    }
    
    /**
     * Ids that match no record are simply absent, so the result can be shorter than knlIds, and
     * its order is that of the loaded array.
     */
    private List<GenQAContent> getContentListByKnlId(String entityNumber, List<Long> knlIds) {
        DynamicObject[] knlDatas = BusinessDataServiceHelper.load(entityNumber,
                "id,name,inputcontent_tag,segmententity,segmententity.segment_tag,group.id",
                new QFilter[] {new QFilter("id", "in", knlIds)});
        if (knlDatas == null || knlDatas.length == 0) {
            return new ArrayList<>(0);
        }
        List<GenQAContent> result = new ArrayList<>(knlDatas.length);
        for (DynamicObject knlData : knlDatas) {
            GenQAContent contentObj = new GenQAContent();
            contentObj.setKnlId(knlData.get("id"));
            contentObj.setKnlName(knlData.getString("name"));
            contentObj.setGroupId(knlData.getLong("group.id"));
            String content = knlData.getString("inputcontent_tag");
            // Text over the limit is not used directly: the record's stored segments are packed
            // into pieces instead, while shorter text becomes a single piece.
            if (content.length() > DEFAULT_TOKEN_LIMIT) {
                List<String> chunks = knlData.getDynamicObjectCollection("segmententity").stream()
                        .map(s -> s.getString("segment_tag")).collect(Collectors.toList());
                contentObj.setContent(getChunks(entityNumber, chunks));
            } else {
                contentObj.setContent(Collections.singletonList(content));
            }
            result.add(contentObj);
        }
        return result;
    }
    
    /**
     * Greedy packing joins segments with the separator until the next one would pass the limit,
     * then starts a new piece. With a limit of 4000 and a one-character separator, segments of
     * 2500, 1000 and 900 give 2500 + 1001 = 3501; adding 901 would make 4402, so the pieces are
     * 3501 and 900 characters long.
     */
    private List<String> getChunks(String entityNumber, List<String> chunkContents) {
        String separator = getSeparator(entityNumber);
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String chunkContent : chunkContents) {
            // A null segment counts as empty text and still adds a separator when joined.
            chunkContent = chunkContent == null ? "" : chunkContent;
            int extraLength = current.length() == 0 ? chunkContent.length() :
                    (separator.length() + chunkContent.length());
            // A single segment longer than the limit is never split; it becomes a piece of its
            // own.
            if (current.length() > 0 && (current.length() + extraLength) > DEFAULT_TOKEN_LIMIT) {
                result.add(current.toString());
                current = new StringBuilder(chunkContent);
            } else {
                if (current.length() > 0) {
                    current.append(separator);
                }
                current.append(chunkContent);
            }
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }

    /**
     * Returns the pairs for all pieces of one record, each tagged with its piece index seq. A
     * blank or unparseable reply on any piece throws, which discards the pairs already produced
     * for earlier pieces of the same record.
     */
    private List<Map<String, Object>> getGenQAList(String entityNumber, String prompt, GenQAContent contentObj,
            int genCount, String securityPrompt, boolean isContinueGen, List<Map<String, Object>> existQAList) throws Exception {
        List<String> knlContents = contentObj.getContent();
        if (CollectionUtils.isEmpty(knlContents)) {
            return new ArrayList<>(0);
        }
        String subject = contentObj.getKnlName();
        // For 7 pairs over 3 pieces this gives [3, 2, 2]; for 2 pairs over 5 pieces it gives [1,
        // 1, 0, 0, 0].
        int[] genCounts = distributeQA(genCount, knlContents.size());
        List<Map<String, Object>> result = new ArrayList<>();
        int seq = 0;
        for (String knlContent : knlContents) {
            checkIsStop();
            // Stops once seq reaches genCount, so pieces whose share is 0 are never sent. With
            // genCount 0, no model call is made and an empty list is returned.
            if (seq >= genCount) {
                break;
            }
            int currentSeq = seq;
            List<Map<String, Object>> existParaQAList = existQAList;
            if (existQAList != null && !existQAList.isEmpty()) {
                // In continue mode the model is shown only the pairs from the same piece, matched
                // on the seq stored when they were generated.
                existParaQAList = existQAList.stream()
                        .filter(qa -> Objects.equals(currentSeq, qa.get("seq"))).collect(Collectors.toList());
            }
            String finalPrompt = getFinalPrompt(prompt, entityNumber, subject, knlContent,
                    securityPrompt, genCounts[seq], isContinueGen, existParaQAList);
            String content = LLMService.create().syncLLM(finalPrompt, new HashMap<>(0));
            if (StringUtils.isBlank(content)) {
                throw new Exception(ResManager.loadKDString("生成内容为空，请检查模型服务后重试。", "KMGenQAFormTask_5", SYSTEM_TYPE));
            }
            // Removes markdown code fences the model may wrap around the JSON before it is parsed.
            content = content.replace("```json", "").replace("```", "");
            log.info("GenQA result content:" + content);
            List<Map<String, Object>> qaList;
            try {
                qaList = SerializationUtils.fromJsonStringToList(content, Map.class);
                // 记录所属段落序号，续生成时据此筛选该段落已有的问答对
                qaList.forEach(qa -> qa.put("seq", currentSeq));
            } catch (Exception e) {
                // The parse error is replaced with a localized message, which execute records
                // under the record's subject.
                throw new Exception(ResManager.loadKDString("生成问答对格式不正确，请重试。", "KMGenQAFormTask_4", SYSTEM_TYPE));
            }
            result.addAll(qaList);
            seq++;
        }
        return result;
    }

    /**
     * 问答对按段落分配
     */
    public static int[] distributeQA(int genCount, int paraCount) {
        int[] counts = new int[paraCount];

        if (genCount <= paraCount) {
            // 每个段落分1个，前genCount个
            for (int i = 0; i < genCount; i++) {
                counts[i] = 1;
            }
            return counts;
        }
        // genCount > paraCount
        int base = genCount / paraCount;     // 每段基础数
        int remainder = genCount % paraCount; // 多余的要分配给前面的段落

        for (int i = 0; i < paraCount; i++) {
            counts[i] = base + (i < remainder ? 1 : 0);
        }
        return counts;
    }

    /**
     * Holds one loaded record: its id, name and group id, plus the text pieces that are each sent
     * to the model in their own prompt.
     */
    private static class GenQAContent {
        private Object knlId;
        private String knlName;
        private List<String> content;
        private Object groupId;

        public GenQAContent() {
        }

        public Object getKnlId() {
            return knlId;
        }

        public void setKnlId(Object knlId) {
            this.knlId = knlId;
        }

        public String getKnlName() {
            return knlName;
        }

        public void setKnlName(String knlName) {
            this.knlName = knlName;
        }

        public List<String> getContent() {
            return content;
        }

        public void setContent(List<String> content) {
            this.content = content;
        }

        public Object getGroupId() {
            return groupId;
        }

        public void setGroupId(Object groupId) {
            this.groupId = groupId;
        }
    }

}

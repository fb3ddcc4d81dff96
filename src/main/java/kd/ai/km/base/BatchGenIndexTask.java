/*
 * Runs as a scheduled task that, for the knowledge records whose ids are passed in, asks an LLM to
 * generate questions for each text segment and stores them as sub-entries of that segment. execute
 * loads the records and hands each one to the record pool; genQindex packs a record's pending
 * segments into prompts of under 4000 characters, sends each prompt to the segment pool, maps the
 * JSON answers back onto segments by id, then marks the record and saves it. Both pools and the
 * distributed cache are static. The two progress counters belong to the task instance and are
 * updated from worker threads.
 */
package kd.ai.km.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.km.utils.AppParameterUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量生成索引任务
 *
 */
public class BatchGenIndexTask extends AbstractTask {
    /**
     * System type passed to ResManager when loading the localized progress texts.
     */
    private final static String SYSTEM_TYPE = "ai-km";
    private static final Logger log = LoggerFactory.getLogger(BatchGenIndexTask.class);
    /**
     * Record workers block on futures from segmentThreadPool, which runs the LLM calls, so a
     * record worker waiting for its prompts never waits on tasks queued in its own pool.
     */
    private final static ThreadPool recordThreadPool =
        ThreadPools.newFixedThreadPool(BatchGenIndexTask.class.getName(), 10);
    private final static ThreadPool segmentThreadPool =
        ThreadPools.newFixedThreadPool(BatchGenIndexTask.class.getName() + "_segment", 10);
    /**
     * Holds, per account and entity, the sorted ids this task is indexing, stored under taskId;
     * set in execute and removed in its finally block.
     */
    private final static DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    /**
     * Loaded once at class initialisation; it forms the fixed head of every prompt, and genQindex
     * measures batch sizes against its length.
     */
    private static final String PROMPT = getPrompt();
    /**
     * Per-segment block: {{id}} lets the model's answer be matched back through segmentMap, while
     * {{questionCount}} and {{content}} are filled per segment in genQindex.
     */
    private static final String DYNAMIC_PROMPT =
        "\n# 文章内容:\nid为{{id}}的文章需要生成{{questionCount}}个问题，文章内容为：{{content}}\n";
    /**
     * 总切片数,用于处理进度
     */
    private AtomicInteger totalSegCount = new AtomicInteger(0);
    /**
     * 处理进度
     */
    private AtomicInteger progressCount = new AtomicInteger(0);
    /**
     * Last percentage reported, written by segment workers as 100 * progressCount / totalSegCount.
     */
    private int progressPercent = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        log.info("BatchGenIndexTask execute");
        String entityNumber = (String)map.get("entitynumber");
        if (StringUtils.isBlank(entityNumber)) {
            log.warn("BatchGenIndexTask entitynumber is null");
            return;
        }
        // Indexing stops here unless the entity's split configuration enables it.
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        boolean enableIndex = splitConfig.isEnableIndex();
        if (!enableIndex) {
            log.warn("BatchGenIndexTask enableIndex is false");
            return;
        }
        // 设置状态缓存
        String cacheKey = CacheKeyUtil.getAcctId() + entityNumber + ".ids";
        // The finally block removes the cache entry on every exit from this try, including the
        // empty-ids return and any exception, which is only logged.
        try {
            int maxQ = splitConfig.getMaxQ();
            // 问答间隔段落字数
            Object param = AppParameterUtils.getAppParam().get("indexspan");
            // Number of segment characters per requested question; defaults to 100 when the app
            // parameter is unset.
            int indexSpan = param != null ? (int)param : 100;
            List<Long> ids = (List<Long>)map.get("ids");
            if (ids.isEmpty()) {
                log.warn("BatchGenIndexTask ids is empty");
                return;
            }
            // Sorts the caller's list in place, so the cached id list is in ascending order.
            Collections.sort(ids);
            cache.put(cacheKey, taskId, ids.toString(),7200);
            // 开始执行任务
            feedbackProgress(0, ResManager.loadKDString("开始执行任务", "BatchGenIndexTask_0", SYSTEM_TYPE,
                new Object[0]), null);
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
            // 计算总切片数，用于处理进度
            calSegCount(dynamicObjects);

            // 子分录类型
            SubEntryType subEntryType =
                (SubEntryType)EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().get("subentryentity");
            // The phaser starts with one party for this thread, and each record registers before
            // its worker is queued, so the await below cannot pass until every worker has
            // deregistered.
            Phaser phaser = new Phaser(1);
            for (DynamicObject dynamicObject : dynamicObjects) {
                phaser.register();
                recordThreadPool.execute(() -> {
                    try {
                        genQindex(dynamicObject, indexSpan, maxQ, subEntryType);
                    }
                    finally {
                        // Deregisters even when genQindex throws, so the await below cannot block
                        // for good.
                        phaser.arriveAndDeregister();
                    }
                });
            }
            // Blocks until every record worker has finished, so the cache entry is removed only
            // after all records have been saved or have failed.
            phaser.arriveAndAwaitAdvance();
        }
        catch (Exception e) {
            log.error("BatchGenIndexTask execute error {}", e.getMessage());
        }
        finally {
            cache.remove(cacheKey, taskId);
        }
    }

    private static String getPrompt() {
        try (InputStream stream = BatchGenIndexTask.class.getResourceAsStream(
            "/" + BatchGenIndexTask.class.getPackage().getName().replace(".", "/") + "/prompt/GenQ.md")) {
            if (stream == null) {
                // A missing resource gives an empty prompt head rather than an error.
                return "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // a 1024-byte buffer boundary stays whole.
            while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, bytesRead);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            // Because this runs during static initialisation, the exception makes the class fail
            // to initialise.
            throw new RuntimeException(e);
        }

    }

    /**
     * 计算总切片数
     *
     * @param dynamicObjects 待处理的知识对象
     */
    private void calSegCount(DynamicObject[] dynamicObjects) {
        // Progress starts from the total segment count; genQindex later replaces each record's
        // share with the number of prompts it actually sends.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection segmententity =
                (DynamicObjectCollection)dynamicObject.get("segmententity");
            totalSegCount.addAndGet(segmententity.size());
        }
    }

    private void genQindex(DynamicObject dynamicObject, int indexSpan, int maxQ,
        SubEntryType subEntryType) throws KDException {
        DynamicObjectCollection segmententity =
            (DynamicObjectCollection)dynamicObject.get("segmententity");
        // A record with no segments returns without its status being changed or being saved.
        if (segmententity.isEmpty()) {
            return;
        }
        StringBuilder finalPrompt = new StringBuilder();
        finalPrompt.append(PROMPT);
        // PROMPT 的长度
        int fixedLength = finalPrompt.length();
        // Holds every segment, including those already indexed, so any id in the model's answer
        // can be resolved.
        Map<Long, DynamicObject> segmentMap = new HashMap<>(segmententity.size());

        List<String> promptList = new ArrayList<>(10);
        for (int i = 0; i < segmententity.size(); i++) {
            DynamicObject segment = segmententity.get(i);

            segmentMap.put(segment.getLong("id"), segment);
            // Already indexed segments get no prompt but are still counted in
            // segmententity.size().
            if (segment.getBoolean("hasgenindex")) {
                continue;
            }
            String segmentText = (String)segment.get("segment_tag");
            // One question per indexSpan characters, rounded up and capped at maxQ. For example,
            // 250 characters with indexSpan 100 and maxQ 5 gives ceil(2.5) = 3. An indexSpan of 0
            // asks for maxQ.
            int questionCount = indexSpan != 0 ? (int)Math.min(Math.ceil(segmentText.length() / (double)indexSpan), maxQ) : maxQ;
            String segPrompt =
                DYNAMIC_PROMPT.replace("{{id}}", String.valueOf(segment.getLong("id")))
                    .replace("{{questionCount}}", String.valueOf(questionCount))
                    .replace("{{content}}", segmentText);
            // 如果大于4000则拆分为多段
            if (fixedLength + segPrompt.length() > 4000) {
                // A segment too long even beside PROMPT alone is sent as its own prompt, and the
                // batch being built is left untouched.
                promptList.add(PROMPT + segPrompt);
            }
            else if (finalPrompt.length() + segPrompt.length() < 4000) {
                // Otherwise segments accumulate in one prompt while its total stays under 4000
                // characters.
                finalPrompt.append(segPrompt);
            }
            else {
                // When the next segment would bring the batch to 4000 or more, the current batch
                // is emitted and a new one starts with PROMPT plus that segment.
                promptList.add(finalPrompt.toString());
                if (finalPrompt.length() > 4000) {
                    log.info("BatchGenIndexTask 超长了");
                }
                finalPrompt.delete(0, finalPrompt.length());
                finalPrompt.append(PROMPT).append(segPrompt);
            }
        }
        // The last batch is emitted only if at least one segment was appended after PROMPT.
        if (finalPrompt.length() > fixedLength) {
            promptList.add(finalPrompt.toString());
            finalPrompt.delete(0, finalPrompt.length());
        }

        // Replaces this record's segment count with its prompt count, so progress counts LLM
        // calls; for example, 5 segments packed into 2 prompts subtract 3. Records not yet
        // adjusted keep their full count, so the total can stay higher while they run.
        totalSegCount.addAndGet(-(segmententity.size() - promptList.size()));
        List<Future<String>> futures = new ArrayList<>(10);
        for (String prompt : promptList) {

            Future<String> f = segmentThreadPool.submit(() -> {
                int tryCount = 0;
                try {
                    // Counted before the call, so the reported position includes prompts still in
                    // progress.
                    progressCount.incrementAndGet();
                    log.info("BatchGenIndexTask 提示语长度 " + prompt.length());
                    // A blank reply is retried up to three more times, so a prompt gets at most
                    // four calls.
                    String content = LLMService.create().syncLLM(prompt, new HashMap<>(0));
                    // 重试3次
                    while (StringUtils.isBlank(content) && tryCount < 3) {
                        content = LLMService.create().syncLLM(prompt, new HashMap<>(0));
                        tryCount++;
                    }
                    // Integer percentage; for example, 3 of 12 gives 25.
                    progressPercent = 100 * progressCount.get() / totalSegCount.get();
                    // 回传处理进度
                    feedbackProgress(progressPercent, String.format("正在处理第%1$s/%2$s：%3$s",
                        progressCount,
                        totalSegCount,
                        ResManager.loadKDString("知识正在生成索引", "BatchGenIndexTask_1", SYSTEM_TYPE,
                            new Object[0])), null);
                    if (StringUtils.isNotBlank(content)) {
                        // Strips Markdown code fences around the JSON before parsing; the reply is
                        // read as a list of objects, each holding an id and its questions.
                        content = content.replace("```json", "").replace("```", "");
                        log.info("BatchGenIndexTask Gen qindex content:" + content);
                        List<Map<String, Object>> qaList =
                            SerializationUtils.fromJsonStringToList(content, Map.class);
                        for (Map<String, Object> qa : qaList) {
                            // The id may come back as a string, which is parsed, or as a number,
                            // which is cast to Long.
                            Object idObj = qa.get("id");
                            long id;
                            if (idObj instanceof String) {
                                id = Long.parseLong((String)idObj);
                            }
                            else {
                                id = (long)idObj;
                            }
                            DynamicObject seg = segmentMap.get(id);
                            // Ids that are not among this record's segments are ignored.
                            if (seg != null) {
                                DynamicObjectCollection subEntryEntity =
                                    (DynamicObjectCollection)seg.get("subentryentity");
                                Object questObj = qa.get("questions");
                                if (questObj instanceof List) {
                                    // An empty question list leaves the segment unmarked, so a
                                    // later run prompts for it again.
                                    if (((List)questObj).isEmpty()) {
                                        continue;
                                    }
                                    seg.set("hasgenindex", true);
                                    // seq counts only the accepted non-blank strings and starts at
                                    // 1 for each answer.
                                    int seq = 1;
                                    for (Object quest : (List)questObj) {
                                        if (quest instanceof String
                                            && !StringUtils.isBlank(quest)) {
                                            DynamicObject subDynamicObject =
                                                new DynamicObject(subEntryType);
                                            subDynamicObject.set("seq", seq);
                                            subDynamicObject.set("qindex", quest);
                                            subEntryEntity.add(subDynamicObject);
                                            seq++;
                                        }
                                    }
                                }
                                else if (questObj instanceof String
                                    && !StringUtils.isBlank(questObj)) {
                                    // A single string answer becomes one sub-entry with seq 1.
                                    seg.set("hasgenindex", true);
                                    DynamicObject subDynamicObject = new DynamicObject(subEntryType);
                                    subDynamicObject.set("seq", 1);
                                    subDynamicObject.set("qindex", questObj);
                                    subEntryEntity.add(subDynamicObject);
                                }
                            }
                        }
                    }
                    else {
                        log.error("BatchGenIndexTask gen qindex is blank, prompt is " + prompt);
                    }
                }
                catch (Exception e) {
                    log.error(String.format(
                        "BatchGenIndexTask gen qindex error, prompt is %1$s, error message is %2$s",
                        prompt, e.getMessage()));
                    // A failure is logged and reported through the future's value, so one bad
                    // prompt does not stop the others.
                    return "error";
                }

                return "ok";

            });
            futures.add(f);
        }
        // Waits for every prompt of this record before saving, because the workers update the
        // segments in place.
        for (Future<String> future : futures) {
            try {
                future.get();
            }
            catch (InterruptedException | ExecutionException e) {
                // The record is still marked G and saved after errors here or after failed
                // prompts.
                log.error("BatchGenIndexTask error ", e);
            }
        }

        // 修改上传状态为 G
        dynamicObject.set("uploadstatus", "G");
        // 保存
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

}

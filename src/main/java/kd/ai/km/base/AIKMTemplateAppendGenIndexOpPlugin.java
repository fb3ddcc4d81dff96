/*
 * Generates extra questions for one chosen segment of a knowledge bill with a language model and
 * stores them as question-index rows under that segment. initialize reads the index switch, the
 * question cap and the characters-per-question span. afterExecuteOperationTransaction then picks
 * the segment named by the segmentseq option. genQindex builds the prompt through buildPrompt,
 * calls the model, parses the JSON reply and appends rows, and then the bill is saved. The prompt
 * is the GenQ.md resource, read once at class load, followed by DYNAMIC_PROMPT.
 */
package kd.ai.km.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.utils.AppParameterUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 追加待切分文章，生成索引
 *
 */
public class AIKMTemplateAppendGenIndexOpPlugin extends AbstractOperationServicePlugIn {
    private boolean enableIndex;

    private static final Logger LOG = LoggerFactory.getLogger(AIKMTemplateAppendGenIndexOpPlugin.class);

    /**
     * Upper bound on the number of questions requested in one prompt.
     */
    private int maxQ;

    /**
     * Segment characters per requested question; 100 unless the app parameter indexspan is set.
     */
    private int indexSpan;

    private static final String PROMPT = getPrompt();
    private static final String DYNAMIC_PROMPT = "\n -不要和已有问题重复\n\n" +
            "\n# 文章内容:\n" +
            "id为{{id}}的文章需要生成{{questionCount}}个问题，文章内容为：{{content}}\n";

    private static final String EXISTS_STR = "\n# 已有问题:\n" +
            "{{existQ}};";


    @Override
    public void initialize(InitOperationArgs e) {
        final SplitConfig splitConfig = KMConfigService.create().getSplitConfig(billEntityType.getName());
        this.enableIndex = splitConfig.isEnableIndex();
        this.maxQ = splitConfig.getMaxQ();
        Object param = AppParameterUtils.getAppParam().get("indexspan");
        if (param != null) {
            // The parameter value must be an Integer; any other type fails this cast.
            indexSpan = (Integer) param;
        } else {
            indexSpan = 100;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (!enableIndex) {
            return;
        }
        // Without a segmentseq option the operation adds nothing.
        String segmentSeq = this.getOption().getVariableValue("segmentseq", "");
        if (StringUtils.isBlank(segmentSeq)) {
            return;
        }
        // A non-numeric value throws here. The number is used as a list position in segmententity,
        // so 0 selects the first segment row.
        int seq = Integer.parseInt(segmentSeq);
        // Only the first bill of the operation is handled.
        DynamicObject dynamicObject = e.getDataEntities()[0];
        if (dynamicObject == null) {
            return;
        }
        DynamicObject selectedSegment = dynamicObject.getDynamicObjectCollection("segmententity").get(seq);
        if (null == selectedSegment) {
            return;
        }
        SubEntryType subEntryType = (SubEntryType) billEntityType.getAllEntities().get("subentryentity");
        // The resource text comes first, then the {{id}}, {{questionCount}} and {{content}}
        // placeholders that buildPrompt fills.
        String finalPrompt = PROMPT + DYNAMIC_PROMPT;
        genQindex(selectedSegment, finalPrompt, indexSpan, maxQ, subEntryType);
        // genQindex only changes the in-memory rows, so this save is what stores the new
        // questions. It runs even when generation failed and only logged an error.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    private String buildPrompt(DynamicObject segment, DynamicObjectCollection subEntryEntity, String prompt, int indexSpan, int maxQ) {
        String segmentText = (String) segment.get("segment_tag");
        int questionCount;
        if (indexSpan != 0) {
            // One question per indexSpan characters, rounded up and capped at maxQ. A
            // 250-character segment with span 100 and maxQ 5 asks for ceil(2.5) = 3; with maxQ 2
            // it asks for 2. An empty segment asks for 0.
            questionCount = (int) Math.min(Math.ceil((double) segmentText.length() / indexSpan), maxQ);
        } else {
            // A zero span falls back to the cap instead of dividing by zero.
            questionCount = maxQ;
        }
        // 提示词中替换称真实的数据
        prompt = prompt.replace("{{id}}", String.valueOf(segment.getLong("id")));
        prompt = prompt.replace("{{questionCount}}", String.valueOf(questionCount));
        // Content is substituted last, so placeholder text that happens to appear inside the
        // segment is left as it is.
        prompt = prompt.replace("{{content}}", segmentText);

        // 已有问题直接拼接在prompt末尾
        StringBuilder qindexStr = new StringBuilder();
        // Every non-blank existing question goes into the list, one per line, so the model is
        // shown what not to repeat.
        for (DynamicObject dynamicObject : subEntryEntity) {
            String qindex = dynamicObject.getString("qindex");
            if (StringUtils.isNotBlank(qindex)) {
                qindexStr.append(qindex).append("\n");
            }
        }
        if (StringUtils.isNotBlank(qindexStr)) {
            // The existing-questions section is added only when at least one question exists.
            prompt += EXISTS_STR.replace("{{existQ}}", qindexStr.toString());
        }
        return prompt;
    }

    private void genQindex(DynamicObject segment, String prompt, int indexSpan, int maxQ, SubEntryType subEntryType) throws KDException {
        final DynamicObjectCollection subEntryEntity = segment.getDynamicObjectCollection("subentryentity");
        //生成提示词
        prompt = buildPrompt(segment, subEntryEntity, prompt, indexSpan, maxQ);
        try {
            // 结果为空时最多重试3次
            int tryCount = 0;
            String content = LLMService.create().syncLLM(prompt, new HashMap<>(0));
            // One initial call plus at most three retries, four calls in all; blank includes null.
            while(StringUtils.isBlank(content) && tryCount<3) {
                content = LLMService.create().syncLLM(prompt, new HashMap<>(0));
                tryCount++;
            }

            // Markdown code fences around the reply are removed before JSON parsing. If the reply
            // is still null here, the resulting exception is caught below, the same way as a parse
            // error.
            content = content.replace("```json", "").replace("```", "");
            LOG.info("GenQA result content:" + content);
            List<Map<String, Object>> qaList = SerializationUtils.fromJsonStringToList(content, Map.class);
            // The reply must be a JSON array; only the questions list of its first element is
            // used.
            if (!qaList.isEmpty()) {
                Object questObj = qaList.get(0).get("questions");
                if (questObj instanceof List) {
                    // New rows continue the numbering after the existing rows: with 4 rows, the
                    // first new one gets seq 5.
                    int seq = subEntryEntity.size() + 1;
                    // The segment is marked as indexed once a questions list is present, even if
                    // none of its entries is usable.
                    segment.set("hasgenindex", true);
                    for (Object quest : (List) questObj) {
                        // Non-string and blank entries are skipped and do not use up a seq number.
                        if (quest instanceof String && !StringUtils.isBlank((String) quest)) {
                            DynamicObject subDynamicObject = new DynamicObject(subEntryType);
                            subDynamicObject.set("seq", seq);
                            subDynamicObject.set("qindex", quest);
                            subEntryEntity.add(subDynamicObject);
                            seq++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller still saves the bill.
            LOG.error(String.format("BatchGenIndexTask gen index of segment seq %1$d error, %2$s", segment.getInt("seq"), e.getMessage()));
        }
    }

    private static String getPrompt() {
        // The resource path follows this class's package and resolves to
        // /kd/ai/km/base/prompt/GenQ.md.
        try (InputStream systemInputStream = AIKMTemplateAppendGenIndexOpPlugin.class.getResourceAsStream("/" + AIKMTemplateAppendGenIndexOpPlugin.class.getPackage().getName().replace(".", "/") + "/prompt/GenQ.md")) {
            // A missing resource gives an empty template, leaving only DYNAMIC_PROMPT.
            if (systemInputStream == null) {
                return "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int readLen;

            // Decoded once at the end, so a UTF-8 character split across two reads stays whole.
            while ((readLen = systemInputStream.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, readLen);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure surfaces during class initialization, because PROMPT is a static
            // field filled by this method.
            throw new RuntimeException(e);
        }
    }

}

// Stand-in for the host platform: the knowledge-base work behind the template operations: splitting a record's
// input content into segment rows (text by the SplitConfig's separators and chunk size; a JSON QA list
// [{"Q","A"}] into one QA segment per pair), turning segments into vector chunks, and finding the
// EmbeddingTransactionHandler classes named by option variables handlerclass_*.
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.kmbase.service.EmbeddingTransactionHandler;

public class KnowledgeSegments {
    public static final String SEGMENTS = "segmententity";
    public static final String HANDLER_PREFIX = "handlerclass_";

    /** The QA pairs of a JSON QA list, or null when the content is not one. */
    public static List<JSONObject> qaPairs(String content) {
        if (content == null || !content.trim().startsWith("[")) {
            return null;
        }
        try {
            JSONArray array = JSON.parseArray(content.trim());
            List<JSONObject> pairs = new ArrayList<>();
            for (Object item : array) {
                if (!(item instanceof JSONObject) || !((JSONObject) item).containsKey("Q")) {
                    return null;
                }
                pairs.add((JSONObject) item);
            }
            return pairs.isEmpty() ? null : pairs;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Splits the record's inputcontent_tag into its segment rows when asked to, or when it has none yet. */
    public static void split(DynamicObject data, SplitConfig config, boolean needSplit) {
        if (!has(data, SEGMENTS)) {
            return;
        }
        DynamicObjectCollection segments = data.getDynamicObjectCollection(SEGMENTS);
        String content = has(data, "inputcontent_tag") ? data.getString("inputcontent_tag") : null;
        List<JSONObject> pairs = qaPairs(content);
        if (pairs != null) {
            if (needSplit || !sameQA(segments, pairs)) {
                segments.clear();
                for (JSONObject pair : pairs) {
                    JSONObject question = new JSONObject(true);
                    question.put("Q", pair.getString("Q"));
                    addSegment(segments, question.toJSONString(), pair.getString("A") == null ? "" : pair.getString("A"), "QA");
                }
            }
        } else if (needSplit || segments.isEmpty()) {
            segments.clear();
            for (String piece : splitText(content, config.getChunkSize(), separators(config.getSeparators()))) {
                addSegment(segments, piece, null, "TEXT");
            }
        }
    }

    private static boolean sameQA(DynamicObjectCollection segments, List<JSONObject> pairs) {
        if (segments.size() != pairs.size()) {
            return false;
        }
        for (int i = 0; i < pairs.size(); i++) {
            JSONObject stored = parseObject(segments.get(i).getString("segment_tag"));
            String answer = has(segments.get(i), "extendcontent_tag") ? segments.get(i).getString("extendcontent_tag") : "";
            if (stored == null || !String.valueOf(pairs.get(i).getString("Q")).equals(stored.getString("Q"))
                    || !String.valueOf(pairs.get(i).getString("A") == null ? "" : pairs.get(i).getString("A"))
                    .equals(answer == null ? "" : answer)) {
                return false;
            }
        }
        return true;
    }

    private static void addSegment(DynamicObjectCollection segments, String text, String extend, String type) {
        DynamicObject row = segments.addNew();
        set(row, "seq", segments.size());
        set(row, "segment_tag", text);
        if (extend != null) {
            set(row, "extendcontent_tag", extend);
        }
        set(row, "segmenttype", type);
    }

    /** The separators of a SplitConfig: comma-separated, with \n and \t written as escapes or as they are. */
    public static List<String> separators(String text) {
        List<String> result = new ArrayList<>();
        if (text != null) {
            for (String separator : text.split(",")) {
                separator = separator.replace("\\n", "\n").replace("\\t", "\t");
                if (!separator.isEmpty() && !result.contains(separator)) {
                    result.add(separator);
                }
            }
        }
        return result;
    }

    /**
     * Cuts the text at the first separator that occurs in it (keeping the separator with the piece before it),
     * cuts pieces still longer than the chunk size at the next separators (or hard at the chunk size), then joins
     * neighbouring pieces while they fit the chunk size. Pieces are trimmed; blank ones are dropped.
     */
    public static List<String> splitText(String text, int chunkSize, List<String> separators) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(text)) {
            return result;
        }
        int size = chunkSize > 0 ? chunkSize : 500;
        StringBuilder current = new StringBuilder();
        for (String piece : cut(text, size, separators, 0)) {
            if (current.length() > 0 && current.length() + piece.length() > size) {
                addTrimmed(result, current.toString());
                current.setLength(0);
            }
            current.append(piece);
        }
        addTrimmed(result, current.toString());
        return result;
    }

    private static List<String> cut(String text, int size, List<String> separators, int from) {
        List<String> pieces = new ArrayList<>();
        if (text.length() <= size) {
            pieces.add(text);
            return pieces;
        }
        for (int s = from; s < separators.size(); s++) {
            String separator = separators.get(s);
            if (text.contains(separator)) {
                int start = 0;
                int at;
                while ((at = text.indexOf(separator, start)) >= 0) {
                    pieces.addAll(cut(text.substring(start, at + separator.length()), size, separators, s + 1));
                    start = at + separator.length();
                }
                if (start < text.length()) {
                    pieces.addAll(cut(text.substring(start), size, separators, s + 1));
                }
                return pieces;
            }
        }
        for (int start = 0; start < text.length(); start += size) {
            pieces.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return pieces;
    }

    private static void addTrimmed(List<String> result, String piece) {
        if (!piece.trim().isEmpty()) {
            result.add(piece.trim());
        }
    }

    /**
     * The vector chunks of a record's segments: a text segment gives a "TEXT" chunk; a QA segment gives a "Q"
     * chunk (the question) and a "QA" chunk (question with answer), as the SplitConfig's q and qa say.
     */
    public static List<Chunk> chunks(String entityNumber, DynamicObject data, SplitConfig config) {
        List<Chunk> chunks = new ArrayList<>();
        if (!has(data, SEGMENTS)) {
            return chunks;
        }
        long knowledgeId = data.getLong("id");
        Object name = has(data, "name") ? data.get("name") : null;
        String knowledgeName = name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue()
                : name == null ? null : name.toString();
        Long groupId = has(data, "group") ? (Long) data.getLong("group_id") : null;
        for (DynamicObject segment : data.getDynamicObjectCollection(SEGMENTS)) {
            String text = segment.getString("segment_tag");
            if (StringUtils.isBlank(text)) {
                continue;
            }
            String type = has(segment, "segmenttype") ? segment.getString("segmenttype") : null;
            String extend = has(segment, "extendcontent_tag") ? segment.getString("extendcontent_tag") : null;
            boolean qa = "QA".equals(type) || "Q".equals(type) || (StringUtils.isBlank(type) && parseObject(text) != null);
            List<String> types = new ArrayList<>();
            if (!qa) {
                types.add("TEXT");
            } else {
                if (config.isEmbedQ()) {
                    types.add("Q");
                }
                if (config.isEmbedQA() || !config.isEmbedQ()) {
                    types.add("QA");
                }
            }
            for (String chunkType : types) {
                Chunk chunk = new Chunk(segment.getLong("id"), entityNumber, knowledgeId, text);
                chunk.setChunkType(chunkType);
                chunk.setExtendContent(extend);
                chunk.setKnowledgeName(knowledgeName);
                chunk.setGroupId(groupId);
                chunk.setChunkSeq(segment.getInt("seq"));
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /** The handlers named by the option's handlerclass_* variables, in the order of their names. */
    public static List<EmbeddingTransactionHandler> handlers(OperateOption option) {
        List<EmbeddingTransactionHandler> handlers = new ArrayList<>();
        Map<String, String> named = new TreeMap<>();
        for (Map.Entry<String, String> variable : option.getVariables().entrySet()) {
            if (variable.getKey().startsWith(HANDLER_PREFIX) && StringUtils.isNotBlank(variable.getValue())) {
                named.put(variable.getKey(), variable.getValue().trim());
            }
        }
        for (String className : named.values()) {
            try {
                handlers.add((EmbeddingTransactionHandler) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDBizException("Cannot use the embedding handler " + className + ": " + e);
            }
        }
        return handlers;
    }

    private static JSONObject parseObject(String text) {
        if (text == null || !text.trim().startsWith("{")) {
            return null;
        }
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean has(DynamicObject data, String field) {
        return data.getDynamicObjectType() != null && data.getDynamicObjectType().getProperty(field) != null;
    }

    private static void set(DynamicObject row, String field, Object value) {
        if (has(row, field)) {
            row.set(field, value);
        }
    }
}

// Stand-in for the host platform: the language model. It reads the prompt the way the project's prompt files
// lay it out and answers from the passages in it: it takes the JSON list shape the prompt asks for (the first
// [{...}] example before the passages), finds the passages ("id为…的文章需要生成N个问题，文章内容为：…" for
// question indexes, "# 文章内容:" for QA pairs), the counts ("N个问题", "N个问答对"), the question length
// limit and the existing questions or QA pairs to avoid, and builds the questions and
// answers from the passages' sentences. A prompt without such a shape gets the leading sentences of its last
// passage.
package kd.bos.gptas.common.llm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MessageStream;

public class LocalLLM implements LLMService {
    private static final Pattern KEY = Pattern.compile("\"([A-Za-z_][A-Za-z0-9_]*)\"\\s*:\\s*(\\[)?");
    private static final Pattern INDEX_ARTICLE = Pattern.compile("id为(\\S+?)的文章需要生成(\\d+)个问题，文章内容为：");
    private static final Pattern QA_COUNT = Pattern.compile("(\\d+)(?:\\.\\d+)?\\s*个问答对");
    private static final Pattern Q_COUNT = Pattern.compile("(\\d+)\\s*个问题");
    private static final Pattern LENGTH_LIMIT = Pattern.compile("(?:question的长度|每个问题)不?能?不?超过(\\d+)字");
    private static final Pattern EXIST_QA = Pattern.compile("(?m)^\\s*([QA])\\d+[：:](.*)$");
    private static final String ARTICLE = "# 文章内容:";
    private static final String EXIST_QUESTIONS = "# 已有问题:";
    private static final int DEFAULT_COUNT = 5;

    @Override
    public MessageStream llm(String prompt, Map<String, Object> params) {
        String reply = syncLLM(prompt, params);
        return new MessageStream() {
            private boolean fetched;

            @Override
            public String fetch() {
                if (fetched) {
                    return null;
                }
                fetched = true;
                return reply;
            }
        };
    }

    @Override
    public String syncLLM(String prompt, Map<String, Object> params) {
        if (prompt == null || prompt.trim().isEmpty()) {
            return "";
        }
        int articleStart = prompt.indexOf(ARTICLE);
        List<String[]> keys = templateKeys(prompt, articleStart < 0 ? prompt.length() : articleStart);
        String listKey = null;
        String idKey = null;
        String questionKey = null;
        String answerKey = null;
        for (String[] key : keys) {
            String lower = key[0].toLowerCase();
            if (key[1] != null) {
                listKey = key[0];
            } else if (lower.equals("id") || lower.endsWith("id")) {
                idKey = key[0];
            } else if (lower.contains("question") || lower.equals("q")) {
                questionKey = key[0];
            } else if (lower.contains("answer") || lower.equals("a")) {
                answerKey = key[0];
            }
        }
        if (listKey != null) {
            return answerQuestionIndex(prompt, idKey == null ? "id" : idKey, listKey);
        }
        if (questionKey != null && answerKey != null) {
            return answerQAPairs(prompt, articleStart, questionKey, answerKey);
        }
        return answerPlain(prompt);
    }

    /** The keys of the first [{...}] example before the passages: {name, "[" when its value is a list}. */
    private static List<String[]> templateKeys(String prompt, int end) {
        List<String[]> keys = new ArrayList<>();
        int start = prompt.indexOf("[{");
        if (start < 0 || start > end) {
            return keys;
        }
        Matcher close = Pattern.compile("\\}\\s*\\]").matcher(prompt);
        if (!close.find(start)) {
            return keys;
        }
        Matcher matcher = KEY.matcher(prompt.substring(start, close.end()));
        while (matcher.find()) {
            keys.add(new String[]{matcher.group(1), matcher.group(2)});
        }
        return keys;
    }

    /** [{"id": "<passage id>", "questions": [..]}] for every passage "id为X的文章需要生成N个问题，文章内容为：…". */
    private static String answerQuestionIndex(String prompt, String idKey, String listKey) {
        Matcher length = LENGTH_LIMIT.matcher(prompt);
        int limit = length.find() ? Integer.parseInt(length.group(1)) : 0;
        Set<String> existing = new LinkedHashSet<>();
        int existAt = prompt.indexOf(EXIST_QUESTIONS);
        if (existAt >= 0) {
            for (String line : prompt.substring(existAt + EXIST_QUESTIONS.length()).split("\n")) {
                String question = line.trim().replaceAll(";$", "").trim();
                if (!question.isEmpty()) {
                    existing.add(question);
                }
            }
        }
        JSONArray reply = new JSONArray();
        Matcher matcher = INDEX_ARTICLE.matcher(prompt);
        List<int[]> spans = new ArrayList<>();
        List<String[]> heads = new ArrayList<>();
        while (matcher.find()) {
            spans.add(new int[]{matcher.start(), matcher.end()});
            heads.add(new String[]{matcher.group(1), matcher.group(2)});
        }
        if (spans.isEmpty()) {
            // No passage in the expected form: the text after the last "文章内容" is the passage.
            int at = prompt.lastIndexOf("文章内容");
            String content = at < 0 ? prompt : prompt.substring(at + 4);
            Matcher count = Q_COUNT.matcher(prompt);
            JSONObject item = new JSONObject(true);
            item.put(idKey, "");
            item.put(listKey, questions(content, count.find() ? Integer.parseInt(count.group(1)) : DEFAULT_COUNT,
                    existing, limit));
            reply.add(item);
            return reply.toJSONString();
        }
        for (int i = 0; i < spans.size(); i++) {
            int from = spans.get(i)[1];
            int to = i + 1 < spans.size() ? spans.get(i + 1)[0] : prompt.length();
            to = earliest(prompt, from, to, "\n" + ARTICLE, "\n" + EXIST_QUESTIONS, "\n -不要和已有问题重复");
            JSONObject item = new JSONObject(true);
            item.put(idKey, heads.get(i)[0]);
            item.put(listKey, questions(prompt.substring(from, to), Integer.parseInt(heads.get(i)[1]), existing, limit));
            reply.add(item);
        }
        return reply.toJSONString();
    }

    /** [{"question": .., "answer": ..}] from the passage after "# 文章内容:", as many as the prompt asks. */
    private static String answerQAPairs(String prompt, int articleStart, String questionKey, String answerKey) {
        String instructions = articleStart < 0 ? prompt : prompt.substring(0, articleStart);
        String article;
        Set<String> existingQuestions = new LinkedHashSet<>();
        Set<String> usedAnswers = new LinkedHashSet<>();
        if (articleStart < 0) {
            article = prompt;
        } else {
            int from = articleStart + ARTICLE.length();
            int existAt = prompt.indexOf("已有问答对:", from);
            article = prompt.substring(from, existAt < 0 ? prompt.length() : prompt.lastIndexOf('#', existAt));
            if (existAt >= 0) {
                Matcher matcher = EXIST_QA.matcher(prompt.substring(existAt));
                while (matcher.find()) {
                    (matcher.group(1).equals("Q") ? existingQuestions : usedAnswers).add(matcher.group(2).trim());
                }
            }
        }
        Matcher count = QA_COUNT.matcher(instructions);
        int limit = 0;
        Matcher length = LENGTH_LIMIT.matcher(instructions);
        if (length.find()) {
            limit = Integer.parseInt(length.group(1));
        }
        List<String> sentences = sentences(article);
        List<String> fresh = new ArrayList<>();
        for (String sentence : sentences) {
            if (!usedAnswers.contains(sentence)) {
                fresh.add(sentence);
            }
        }
        if (!fresh.isEmpty()) {
            sentences = fresh;
        }
        int wanted = count.find() ? Integer.parseInt(count.group(1)) : Math.min(DEFAULT_COUNT, sentences.size());
        JSONArray reply = new JSONArray();
        for (String[] pair : pairs(sentences, wanted, existingQuestions, limit)) {
            JSONObject item = new JSONObject(true);
            item.put(questionKey, pair[0]);
            item.put(answerKey, pair[1]);
            reply.add(item);
        }
        return reply.toJSONString();
    }

    /** The leading sentences of the prompt's last passage. */
    private static String answerPlain(String prompt) {
        String[] blocks = prompt.trim().split("\n\\s*\n");
        List<String> sentences = sentences(blocks[blocks.length - 1]);
        return String.join("", sentences.subList(0, Math.min(3, sentences.size())));
    }

    private static int earliest(String text, int from, int to, String... markers) {
        for (String marker : markers) {
            int at = text.indexOf(marker, from);
            if (at >= 0 && at < to) {
                to = at;
            }
        }
        return to;
    }

    static List<String> questions(String passage, int count, Set<String> avoid, int limit) {
        List<String> result = new ArrayList<>();
        for (String[] pair : pairs(sentences(passage), count, avoid, limit)) {
            result.add(pair[0]);
        }
        return result;
    }

    /**
     * Up to count {question, answer} pairs: each sentence (full sentences spread over the passage first, then
     * short lines) gives a question in
     * turn with each question form, skipping questions to avoid and repeats.
     */
    static List<String[]> pairs(List<String> sentences, int count, Set<String> avoid, int limit) {
        List<String[]> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>(avoid);
        // Full sentences come before short lines such as headings.
        List<Integer> full = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < sentences.size(); i++) {
            String sentence = sentences.get(i);
            (sentence.length() >= 12 || sentence.matches(".*[。！？!?；;.]$") ? full : order).add(i);
        }
        int n = full.size();
        List<Integer> spread = new ArrayList<>();
        if (count < n && count > 0) {
            for (int i = 0; i < count; i++) {
                spread.add(full.get(i * n / count));
            }
        }
        for (int index : full) {
            if (!spread.contains(index)) {
                spread.add(index);
            }
        }
        spread.addAll(order);
        order = spread;
        for (int form = 0; form < 4 && result.size() < count; form++) {
            for (int index : order) {
                if (result.size() >= count) {
                    break;
                }
                String question = question(sentences.get(index), form, limit);
                if (!question.isEmpty() && seen.add(question)) {
                    result.add(new String[]{question, sentences.get(index)});
                }
            }
        }
        return result;
    }

    /** A question the sentence answers, in one of four forms. */
    static String question(String sentence, int form, int limit) {
        String core = sentence.replaceAll("^[\\s#>*\\-•·\\d.、()（）]+", "").replaceAll("[\\s。！？!?；;，,.：:]+$", "");
        if (core.isEmpty()) {
            return "";
        }
        String topic = null;
        boolean definition = false;
        for (String mark : new String[]{"：", ":", "是"}) {
            int at = core.indexOf(mark);
            if (topic == null && at >= 2 && at <= 20 && at < core.length() - 1) {
                topic = core.substring(0, at);
                definition = true;
            }
        }
        if (topic == null) {
            topic = core.split("[，,；;]")[0];
        }
        if (topic.length() > 24) {
            topic = topic.substring(0, 24);
        }
        String question = form(topic, form, definition);
        if (limit > 0 && question.length() > limit) {
            int keep = Math.max(1, topic.length() - (question.length() - limit));
            question = form(topic.substring(0, Math.min(keep, topic.length())), form, definition);
        }
        return question;
    }

    private static String form(String topic, int form, boolean definition) {
        switch (form) {
            case 0:
                return definition ? topic + "是什么？" : "“" + topic + "”具体指什么？";
            case 1:
                return topic + "有哪些要点？";
            case 2:
                return "如何理解“" + topic + "”？";
            default:
                return "能举例说明“" + topic + "”吗？";
        }
    }

    /** The sentences of a passage: split after 。！？!?；; and at line ends; fragments without words are dropped. */
    static List<String> sentences(String passage) {
        List<String> result = new ArrayList<>();
        if (passage == null) {
            return result;
        }
        for (String part : passage.split("(?<=[。！？!?；;])|\\n+|(?<=\\.)\\s+")) {
            String sentence = part.trim();
            int words = 0;
            for (char c : sentence.toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    words++;
                }
            }
            if (words >= 4) {
                result.add(sentence);
            }
        }
        return result;
    }
}

/*
 * Checks the AIKMService retrieval service that other code fetches by name from ServiceFactory.
 * baseWithTextAndQa makes a base with one uploaded file in group g1 and one audited QA pair linked
 * to it, so a query can hit both text and QA chunks. The tests check the formatted results first.
 * They then check how mode, topK, threshold, rerank, group filters and the list of bases narrow
 * the hits, and finally that the upload to a base created with the flag true yields one hit.
 */
package kd.ai.km.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.aikm.servicehelper.ServiceFactory;
import kd.ai.km.openapi.OpenApiTestBase;
import kd.bos.gptas.api.vector.VectorResult;

/** S3: the retrieval service, as other apps get it by name from the service factory. */
class AIKMServiceImplTest extends OpenApiTestBase {
    /**
     * The service is looked up once for each test instance by its registered name.
     */
    private final AIKMService service = (AIKMService) ServiceFactory.getService("AIKMService");

    /** A knowledge base with an uploaded file in group g1 and an audited QA pair linked to it. */
    private long baseWithTextAndQa(String name) {
        long repo = createKnowledgeBase(name, false).getLong("id");
        long knowledge = api("aikmins/uploadfile", args(repo, "g1", "\"file\":" + file("差旅.txt", TRAVEL))).getLongValue("data");
        // associateknl is set to the uploaded knowledge id, which ties the QA pair to that
        // document.
        run("open " + entity(repo) + "_qa", "op new", "set question 住宿每晚能报多少？", "set answermk 不超过五百元。",
                "set associateknl " + knowledge, "op save", "op submit", "op audit");
        return repo;
    }

    private List<String> types(List<VectorResult> results) {
        // Sorting makes the list of chunk types independent of score order.
        return results.stream().map(r -> r.getChunk().getChunkType()).sorted().collect(Collectors.toList());
    }

    @Test
    void retrievesTextAndQaPairsOfAKnowledgeBase() {
        long repo = baseWithTextAndQa("服务检索库");
        List<VectorResult> hits = service.retrieval("住宿每晚能报多少", Collections.singletonList(repo), "TEXT_QA", 5, null, null, null);
        // The formatter renders QA hits as question and answer lines and text hits together with
        // their fileName.
        String results = service.convertToKMSearchResults(hits, "TEXT_QA").get("results").toString();
        assertTrue(results.contains("问题：住宿每晚能报多少？\n答案：不超过五百元。"), results);
        assertTrue(results.contains("出差补贴每天一百元") && results.contains("fileName=差旅.txt"), results);
    }

    @Test
    void modesGroupsThresholdTopKAndRerankNarrowTheHits() {
        long repo = baseWithTextAndQa("服务规则库");
        List<Long> ids = Collections.singletonList(repo);
        // QA_ONLY, TEXT_ONLY and Q_ONLY each keep a single chunk type: QA, TEXT and Q.
        assertEquals(Collections.singletonList("QA"), types(service.retrieval("住宿每晚能报多少", ids, "QA_ONLY", 5, null, null, null)));
        assertEquals(Collections.singletonList("TEXT"), types(service.retrieval("住宿每晚能报多少", ids, "TEXT_ONLY", 5, null, null, null)));
        assertEquals(Collections.singletonList("Q"), types(service.retrieval("住宿每晚能报多少", ids, "Q_ONLY", 5, null, null, null)));
        // topK 1 caps the hits at one, both without rerank and with rerank through BGE_M3.
        assertEquals(1, service.retrieval("住宿每晚能报多少", ids, "TEXT_QA", 1, null, null, null).size());
        assertEquals(1, service.retrieval("住宿每晚能报多少", ids, "TEXT_QA", 1, null, true, "BGE_M3").size());
        // An id that names no base gives an empty list rather than an error.
        assertTrue(service.retrieval("住宿每晚能报多少", Collections.singletonList(1L), "TEXT_QA", 5, null, null, null).isEmpty());

        List<VectorResult> all = service.retrieval("住宿每晚能报多少", ids, "TEXT_QA", 5, null, null, null);
        // The cut is the midpoint of the first and last scores, e.g. 0.9 and 0.5 give 0.7, so a
        // lower-scored hit must drop out and every remaining hit must reach 0.7.
        float cut = (all.get(0).getScore() + all.get(all.size() - 1).getScore()) / 2;
        List<VectorResult> above = service.retrieval("住宿每晚能报多少", ids, "TEXT_QA", 5, cut, null, null);
        assertTrue(above.size() < all.size() && above.stream().allMatch(r -> r.getScore() >= cut), all + " / " + above);

        // A group filter is a map with k holding the base id and g holding group numbers; g1 keeps
        // both the text hit and the QA hit, so two results.
        Map<String, Object> group = new HashMap<>();
        group.put("k", repo);
        group.put("g", new String[]{"g1"});
        assertEquals(2, service.retrievalWithGroups("住宿每晚能报多少", Collections.singletonList(group), "TEXT_QA", 5, null, null, null).size());
        // A group that does not exist filters out every hit.
        group.put("g", new String[]{"nogroup"});
        assertTrue(service.retrievalWithGroups("住宿每晚能报多少", Collections.singletonList(group), "TEXT_QA", 5, null, null, null).isEmpty());
        Map<String, Object> other = new HashMap<>();
        // The second base's g1 filter is added beside the first base's nogroup filter, so the two
        // hits come from the second base alone.
        other.put("k", baseWithTextAndQa("服务分组库"));
        other.put("g", new String[]{"g1"});
        assertEquals(2, service.retrievalWithGroups("住宿每晚能报多少", Arrays.asList(other, group), "TEXT_QA", 5, null, null, null).size());

        // Both bad arguments are reported in one message: threshold 2 lies outside 0 to 1, and
        // rerank is true with no rerank model name.
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> service.retrieval("报销", ids, "TEXT_QA", 5, 2f, true, null));
        assertEquals("threshold must be between 0 and 1; rerankNumber is required when rerank is true", bad.getMessage());
    }

    @Test
    void mergesIndexHitsWithoutRepeatingAChunk() {
        // The base is created with the createKnowledgeBase flag set to true; one uploaded file
        // must then yield exactly one hit, with no chunk repeated.
        long repo = createKnowledgeBase("服务索引库", true).getLong("id");
        api("aikmins/uploadfile", args(repo, "g1", "\"file\":" + file("差旅.txt", TRAVEL)));
        List<VectorResult> hits = service.retrieval("差旅报销标准是什么", Collections.singletonList(repo), "TEXT_ONLY", 5, null, null, null);
        assertEquals(1, hits.size(), hits.toString());
    }
}

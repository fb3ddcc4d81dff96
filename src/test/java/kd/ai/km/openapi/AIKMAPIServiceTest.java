package kd.ai.km.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** S1: the aikm/getlist and aikm/retrieval OpenAPI. */
class AIKMAPIServiceTest extends OpenApiTestBase {

    @Test
    void listsKnowledgeBasesAndRetrievesAnUploadedFile() {
        long repo = createKnowledgeBase("检索接口库", false).getLong("id");
        // aikmins/uploadfile returns the new knowledge id in data.
        long id = api("aikmins/uploadfile", args(repo, "g1", "\"file\":" + file("差旅.txt", TRAVEL))).getLongValue("data");
        Map<String, Object> second = new HashMap<>();
        second.put("name", "补充.txt");
        second.put("url", "/补充.txt");
        // A second attachment is added straight to the same record; the retrieval hit must still
        // report only the uploaded file's name and url.
        AttachmentServiceHelper.upload(entity(repo), id, "attachmentpanelap", Collections.singletonList(second));

        JSONArray bases = api("aikm/getlist", "{}").getJSONArray("data");
        // Each entry is compared through getString, so the base must appear with its id, its name
        // and enable equal to "1".
        assertTrue(bases.stream().anyMatch(b -> String.valueOf(repo).equals(((JSONObject) b).getString("id"))
                && "检索接口库".equals(((JSONObject) b).getString("name")) && "1".equals(((JSONObject) b).getString("enable"))),
                bases.toString());

        // TEXT_ONLY with topK 3 must still give exactly one hit, the chunk holding the subsidy
        // sentence.
        JSONArray hits = api("aikm/retrieval", "{\"query\":\"出差补贴每天多少\",\"knowledgeIds\":[" + repo
                + "],\"searchMode\":\"TEXT_ONLY\",\"topK\":3}").getJSONArray("data");
        assertEquals(1, hits.size(), hits.toString());
        JSONObject hit = hits.getJSONObject(0);
        assertTrue(hit.getString("chunk").contains("出差补贴每天一百元"), hit.toString());
        assertEquals("差旅.txt", hit.getString("fileName"));
        assertEquals("txt", hit.getString("fileType"));
        assertTrue(hit.getString("url").endsWith("/差旅.txt"), hit.toString());
    }

    @Test
    void refusesUsersWithoutTheQueryRightAndBadParameters() {
        // All three parameter errors come back in one message joined by semicolons, so the check
        // does not stop at the first error.
        String bad = run("api aikm/retrieval {\"query\":\"\",\"knowledgeIds\":[1],\"searchMode\":\"ANY\",\"topK\":0}");
        assertTrue(bad.contains("query cannot be null or empty; invalid searchMode: ANY; topK must be greater than 0"), bad);

        // User 10002 lacks the query right; the finally block signs user 10001 back in so later
        // tests keep full rights.
        RequestContext.get().signIn(10002L, 100L, "aikm", RequestContext.get().getTenantId());
        try {
            JSONObject list = api("aikm/getlist", "{}");
            assertEquals("1002", list.getString("errorCode"));
            assertEquals("没有通用知识库的【查询】权限。", list.getString("message"));
            // retrieval refuses with the same 1002 code as getlist.
            assertEquals("1002", api("aikm/retrieval", "{\"query\":\"报销\",\"knowledgeIds\":[1],\"searchMode\":\"TEXT_ONLY\","
                    + "\"topK\":3}").getString("errorCode"));
        } finally {
            RequestContext.get().signIn(10001L, 100L, "aikm", RequestContext.get().getTenantId());
        }
    }
}

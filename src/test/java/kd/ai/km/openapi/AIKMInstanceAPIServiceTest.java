/*
 * Calls the aikmins OpenAPI methods of one knowledge base through the console and checks their
 * JSON replies. Each request carries repoId and groupNumber built by args, and files travel as
 * base64 built by file. The tests cover the upload, list, size, link and delete cycle, then the
 * background upload whose failures stay in a status list until removed. The last test covers the
 * error codes for a duplicate, a foreign group, an unknown base, an empty group and a user without
 * rights. status reads the failure list of group g1 and is shared by the polling loop and the
 * checks.
 */
package kd.ai.km.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;

/** S2: the aikmins/* OpenAPI of one knowledge base, called as a client calls it. */
class AIKMInstanceAPIServiceTest extends OpenApiTestBase {

    JSONArray status(long repo) {
        // An empty extra string leaves only repoId and groupNumber in the request.
        return api("aikmins/getuploadfilestatus", args(repo, "g1", "")).getJSONArray("data");
    }

    @Test
    void uploadsListsSizesLinksAndDeletesAFile() {
        long repo = createKnowledgeBase("接口文件库", false).getLong("id");
        JSONObject up = api("aikmins/uploadfile", args(repo, "g1", "\"file\":" + file("差旅.txt", TRAVEL)));
        long id = up.getLongValue("data");
        assertTrue(up.getBooleanValue("status"), up.toString());

        // search filters by content text, and includeChunk puts the parsed text into content.
        JSONObject list = api("aikmins/getlist", args(repo, "g1", "\"search\":\"补贴\",\"includeChunk\":true,\"start\":0,\"rows\":10"))
                .getJSONObject("data");
        assertEquals(1, list.getIntValue("total"));
        JSONObject item = list.getJSONArray("list").getJSONObject(0);
        assertEquals("差旅.txt", item.getString("name"));
        assertTrue(item.getString("content").contains("出差补贴每天一百元"), item.toString());
        // The expected size is the UTF-8 byte count of TRAVEL, not its character count; each
        // Chinese character takes three bytes.
        int bytes = TRAVEL.getBytes(StandardCharsets.UTF_8).length;
        assertEquals(bytes, api("aikmins/getattachsize", args(repo, "g1", "")).getIntValue("data"));
        // isDownload is spliced in before the closing brace; true must give a download link and
        // false a preview link, each keyed by the id as a string.
        String urls = args(repo, "g1", "\"id\":[" + id + "]");
        assertTrue(api("aikmins/geturl", urls.replace("]}", "],\"isDownload\":true}")).getJSONObject("data").getString(String.valueOf(id)).contains("download"));
        assertTrue(api("aikmins/geturl", urls.replace("]}", "],\"isDownload\":false}")).getJSONObject("data").getString(String.valueOf(id)).contains("preview"));

        // delete returns the number of removed rows, and the list is empty afterwards.
        assertEquals(1, api("aikmins/delete", args(repo, "g1", "\"ids\":[" + id + "]")).getIntValue("data"));
        assertEquals(0, api("aikmins/getlist", args(repo, "g1", "\"start\":0,\"rows\":10")).getJSONObject("data").getIntValue("total"));
    }

    @Test
    void uploadsInTheBackgroundAndKeepsOnlyFailuresInTheStatus() throws InterruptedException {
        long repo = createKnowledgeBase("接口异步库", false).getLong("id");
        String kmEntity = entity(repo);
        long ok = api("aikmins/uploadfileasync", args(repo, "g1", "\"file\":" + file("考勤.md", "# 考勤\n每天九点上班。")))
                .getLongValue("data");
        // The upload of an empty file is expected to end as a failure with an error message.
        long bad = api("aikmins/uploadfileasync", args(repo, "g1", "\"file\":" + file("空.txt", ""))).getLongValue("data");
        // Polls every 50 ms for at most 200 rounds, about 10 seconds, until the good upload
        // exists, no status reads A, and an E status has appeared.
        for (int i = 0; i < 200 && (!QueryServiceHelper.exists(kmEntity, ok) || status(repo).toString().contains("\"A\"")
                || !status(repo).toString().contains("\"E\"")); i++) {
            Thread.sleep(50);
        }
        assertTrue(QueryServiceHelper.exists(kmEntity, ok));
        JSONArray pending = status(repo);
        // Only the failed upload remains in the status list; the successful one leaves no entry.
        assertEquals(1, pending.size(), pending.toString());
        assertEquals(bad, pending.getJSONObject(0).getLongValue("fileId"));
        assertEquals("知识内容不能为空。", pending.getJSONObject(0).getString("errorMsg"));
        long second = api("aikmins/uploadfileasync", args(repo, "g1", "\"file\":" + file("空2.txt", ""))).getLongValue("data");
        long third = api("aikmins/uploadfileasync", args(repo, "g1", "\"file\":" + file("空3.txt", ""))).getLongValue("data");
        // Status entries come back in upload order.
        assertEquals("[" + bad + ", " + second + ", " + third + "]", status(repo).stream()
                .map(s -> ((JSONObject) s).getLong("fileId")).collect(Collectors.toList()).toString());
        // The two extra failures are removed so that only the first one is left for the true/false
        // check.
        api("aikmins/removeloadfilestatus", args(repo, "g1", "\"id\":" + second));
        api("aikmins/removeloadfilestatus", args(repo, "g1", "\"id\":" + third));

        String remove = args(repo, "g1", "\"id\":" + bad);
        // Removing the same entry twice returns true and then false, so the result tells whether
        // an entry was there.
        assertEquals("true", api("aikmins/removeloadfilestatus", remove).getString("data"));
        assertEquals("false", api("aikmins/removeloadfilestatus", remove).getString("data"));
        assertEquals(0, status(repo).size());
    }

    @Test
    void refusesDuplicatesForeignIdsUnknownBasesAndUsersWithoutRights() {
        long repo = createKnowledgeBase("接口守卫库", false).getLong("id");
        String upload = args(repo, "g1", "\"file\":" + file("a.txt", "第一份文件的内容。"));
        long id = api("aikmins/uploadfile", upload).getLongValue("data");
        api("aikmins/uploadfile", args(repo, "g1", "\"file\":" + file("b.txt", "第二份文件的内容。")));
        // Sending the identical upload again is refused with 103.
        assertEquals("103", api("aikmins/uploadfile", upload).getString("errorCode"));
        // start 1 with rows 1 reads one row of the two, and that row must be the first upload.
        JSONObject page = api("aikmins/getlist", args(repo, "g1", "\"start\":1,\"rows\":1")).getJSONObject("data");
        assertEquals(2, page.getIntValue("total"));
        assertEquals(String.valueOf(id), page.getJSONArray("list").getJSONObject(0).getString("id"));

        // Group g2 does not hold the record, so geturl and delete refuse it with 105.
        assertEquals("105", api("aikmins/geturl", args(repo, "g2", "\"id\":[" + id + "],\"isDownload\":true")).getString("errorCode"));
        assertEquals("105", api("aikmins/delete", args(repo, "g2", "\"ids\":[" + id + "]")).getString("errorCode"));
        // repoId 1 names no knowledge base, which gives 102; an empty group number gives 101.
        assertEquals("102", api("aikmins/getlist", args(1L, "g1", "\"start\":0,\"rows\":10")).getString("errorCode"));
        assertEquals("101", api("aikmins/getattachsize", args(repo, "", "")).getString("errorCode"));

        // User 10002 lacks the delete right and gets 109; the finally block signs user 10001 back
        // in.
        RequestContext.get().signIn(10002L, 100L, "aikm", RequestContext.get().getTenantId());
        try {
            JSONObject refused = api("aikmins/delete", args(repo, "g1", "\"ids\":[" + id + "]"));
            assertEquals("109", refused.getString("errorCode"));
            assertEquals("没有该知识库的【删除】权限。", refused.getString("message"));
        } finally {
            RequestContext.get().signIn(10001L, 100L, "aikm", RequestContext.get().getTenantId());
        }
        // The record survives the refused delete.
        assertTrue(QueryServiceHelper.exists(entity(repo), id));
    }
}

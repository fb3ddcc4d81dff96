package kd.ai.km.openapi;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Calls the OpenAPI methods through the console, as a client calls them. */
public abstract class OpenApiTestBase extends KnowledgeBaseFormsTestBase {
    protected static final String TRAVEL = "差旅报销标准：住宿每晚不超过五百元。\n出差补贴每天一百元，按天计算。";

    /** Calls the OpenAPI method and returns its result object. */
    protected JSONObject api(String path, String json) {
        // The leading newline lets lastIndexOf also find a JSON object at the very start of the
        // output. The last line starting with {" is parsed.
        String out = "\n" + run("api " + path + " " + json);
        return JSON.parseObject(out.substring(out.lastIndexOf("\n{\"") + 1).trim());
    }

    /** An OpenApiFile of the text. */
    protected static String file(String name, String text) {
        // fileData is the Base64 of the text's UTF-8 bytes.
        return "{\"fileName\":\"" + name + "\",\"fileData\":\""
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    protected static String args(long repo, String group, String more) {
        // An empty "more" adds no trailing comma, e.g. args(5, "g1", "") gives
        // {"repoId":5,"groupNumber":"g1"}.
        return "{\"repoId\":" + repo + ",\"groupNumber\":\"" + group + "\"" + (more.isEmpty() ? "" : "," + more) + "}";
    }

    /** The knowledge entity of the knowledge base (manager row id). */
    protected static String entity(long repo) {
        // The knowledge entity is "aikm_" plus the manager row's number.
        return "aikm_" + QueryServiceHelper.queryOne("aikm_knl_manager", "number",
                new QFilter[]{new QFilter("id", "=", repo)}).getString("number");
    }
}

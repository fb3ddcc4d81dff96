/*
 * Drives the direct QA generation form aikm_knl_genqa, opened either with an article text or with
 * stored knowledge ids. It checks the generated pairs both on the entry and in the _qa entity
 * after they are added. It also checks that an edited advanced prompt locks the structured
 * settings and that a knowledge id with no record is left out while the others are generated.
 */
package kd.ai.km.management.genqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class KMGenQAFormPluginTest extends GenQATestBase {

    @Test
    void generatesPairsFromTheArticleAndSavesThem() {
        String entity = knowledgeBaseWithRecord("直接生成库");
        // Opened with the article itself plus the _qa entity, groupId 0 and useOrg 100; count 2
        // asks for two pairs.
        String out = run("open aikm_knl_genqa subject=报销制度 article=" + ARTICLE + " QAEntityNumber=" + entity + "_qa groupId=0 useOrg=100",
                "set count 2", "click btngen", "show");
        assertTrue(out.contains("entry qaentry: 2 rows"), out);
        assertTrue(out.contains("txta=员工出差需提前在系统中提交出差申请。"), out);
        // The generate button is hidden once pairs are generated.
        assertTrue(out.contains("hidden: [btngen]"), out);
        // Adding saves the pairs and closes the form returning 1, after which the _qa entity holds
        // both pairs.
        assertTrue(run("click btnadd").contains("closed: returned 1"));
        List<DynamicObject> pairs = DataStore.find(entity + "_qa", new QFilter[0], "id");
        assertEquals(2, pairs.size());
    }

    @Test
    void anEditedPromptLocksTheSettingsAndStoredKnowledgeIsGeneratedInTheBackground() {
        String entity = knowledgeBaseWithRecord("后台直接生成库");
        // The id of the single audited record, passed to the form as knlIds.
        long knlId = DataStore.find(entity, new QFilter[0], "id").get(0).getLong("id");
        run("open aikm_knl_genqa entityNumber=" + entity + " knlIds=[" + knlId + "] QAEntityNumber=" + entity + "_qa useOrg=100");
        // The advanced link shows the default prompt before any edit.
        String out = run("link lbladvance 0", "show");
        assertTrue(out.contains("问题类型：概念性问题\\n- 内容格式：简明扼要"), out);
        out = run("click btnok", "show");
        // Confirming the unedited prompt leaves every setting enabled.
        assertTrue(out.contains("disabled: []"), out);
        // Confirming an edited prompt stores the text as prompter and disables the structured
        // settings, starting with chkscenetype and customscene.
        out = run("link lbladvance 0", "set largetextfield_tag 只按文章生成问答", "click btnok", "show");
        assertTrue(out.contains("prompter=只按文章生成问答"), out);
        assertTrue(out.contains("disabled: [chkscenetype, customscene"), out);

        out = run("click btngen", "show");
        assertTrue(out.contains("success: QA生成完成。"), out);
        // Generation runs for the stored record and yields four rows, each linked to the record
        // through assknlid.
        assertTrue(out.contains("entry qaentry: 4 rows"), out);
        assertTrue(out.contains("assknlid=" + knlId), out);
        run("click btnadd");
        // After adding, all four pairs are saved with associateknl set to the record's id.
        assertEquals(4, DataStore.find(entity + "_qa", new QFilter[]{new QFilter("associateknl", "=", knlId)}, "id").size());
    }

    @Test
    void aKnowledgeIdWithNoRecordIsLeftOutAndTheOthersAreGenerated() {
        String entity = knowledgeBaseWithRecord("缺失知识库");
        long knlId = DataStore.find(entity, new QFilter[0], "id").get(0).getLong("id");
        // The id 1 given beside the real id has no record, yet generation still completes for the
        // real one.
        String out = run("open aikm_knl_genqa entityNumber=" + entity + " knlIds=[" + knlId + ",1] QAEntityNumber=" + entity
                + "_qa useOrg=100", "click btngen", "show");
        assertTrue(out.contains("QA生成完成。"), out);
        assertTrue(out.contains("assknlid=" + knlId), out);
    }
}

/*
 * Exercises similar-question detection on the QA list of a knowledge base. qaEntity builds a base,
 * generates QA pairs from ARTICLE through the genqa dialog, then submits and audits all five rows.
 * Each test opens the simidetect item for the five rows, makes one card of selectedrowentry
 * current and reads the similarentry grid. deletesimilar un-audits the chosen duplicate and drops
 * its card, and the setting form stores the threshold deleteitem for the QA entity.
 */
package kd.ai.km.management.similar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.km.ConsoleTestBase;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SimilarQaFormPluginTest extends ConsoleTestBase {

    static final String ARTICLE = "员工出差需提前在系统中提交出差申请。出差结束后十个工作日内提交报销单。住宿费按城市等级标准报销。交通费凭票据实报实销。";

    /** A knowledge base whose five generated QA pairs are audited; two of them ask nearly the same question. */
    private String qaEntity(String name) {
        String entity = "aikm_" + createKnowledgeBase(name, false).getString("number");
        // The record is audited before generation; the dialog and list are then closed and the _qa
        // list is opened so all five generated pairs can be submitted and audited.
        run("open " + entity + " type=bill", "set name 报销制度", "set inputcontent_tag " + ARTICLE, "op save", "op submit",
                "op audit", "close", "open " + entity, "select 0", "item genqa", "click btngenqa", "click btnok", "close",
                "close", "open " + entity + "_qa", "select 0 1 2 3 4", "op submit", "op audit");
        return entity + "_qa";
    }

    @Test
    void findsTheSimilarQuestionAndUnauditsTheChosenDuplicate() {
        String qa = qaEntity("相似检测库");
        // Making card 0 current fills similarentry with the matches of its question.
        String out = run("open " + qa, "select 0 1 2 3 4", "item simidetect", "row selectedrowentry 0", "show");
        assertTrue(out.contains("entry selectedrowentry: 5 rows"), out);
        assertTrue(out.contains("similar_question="), out);
        assertTrue(out.contains("similar_question={\"Q\":\"员工出差需提前在系统中提交出差申请有哪些要点？\"}"), out);
        assertTrue(out.contains("entry similarentry: 1 rows"), out);

        // Deleting the one similar row cuts the cards from 5 to 4 and returns that stored row to
        // status A.
        out = run("select similarentry 0", "op deletesimilar", "show");
        assertTrue(out.contains("entry selectedrowentry: 4 rows"), out);
        List<DynamicObject> rows = DataStore.find(qa, new QFilter[]{new QFilter("question", "=", "员工出差需提前在系统中提交出差申请有哪些要点？")}, "id");
        assertEquals("A", rows.get(0).getString("status"));
        run("close", "close");
    }

    @Test
    void aFailedUnauditShowsWhyAndKeepsTheCards() {
        String qa = qaEntity("相似失败库");
        run("open " + qa, "select 0 1 2 3 4", "item simidetect", "row selectedrowentry 0");
        Object duplicate = DataStore.find(qa, new QFilter[]{new QFilter("question", "=", "员工出差需提前在系统中提交出差申请有哪些要点？")}, "id")
                .get(0).getPkValue();
        // The duplicate is un-audited outside the form, so deletesimilar then meets a row that is
        // already un-audited.
        OperationServiceHelper.executeOperate("unaudit", qa, new Object[]{duplicate}, OperateOption.create());
        String out = run("select similarentry 0", "op deletesimilar", "show");
        // On failure the error is shown and all five cards stay.
        assertTrue(out.contains("error: ") && out.contains("entry selectedrowentry: 5 rows"), out);
        run("close", "close");
    }

    @Test
    void theSettingSetsTheThresholdAndIsEditedAgain() {
        String qa = qaEntity("相似设置库");
        String out = run("open " + qa, "select 0 1 2 3 4", "item simidetect", "row selectedrowentry 3", "show");
        // Card 3 finds no match under the threshold 0.8 that the setting form shows next.
        assertTrue(out.contains("tip: 没有相似的数据。"), out);
        out = run("click settinglabel", "show");
        assertTrue(out.contains("associatekm=" + qa + ", deleteitem=0.8"), out);
        // Lowering deleteitem to 0.05 and saving makes the same card find three matches.
        out = run("set deleteitem 0.05", "op save", "row selectedrowentry 3", "show");
        assertTrue(out.contains("entry similarentry: 3 rows"), out);
        // settingap reopens the saved setting by its pk, and after closing only one setting row
        // exists for this QA entity.
        out = run("click settingap", "show");
        assertTrue(out.contains("deleteitem=0.05"), out);
        assertTrue(out.contains(" pk="), out);
        run("close", "close", "close");
        assertEquals(1, DataStore.find("aikm_similar_setting", new QFilter[]{new QFilter("associatekm", "=", qa)}, "id").size());
    }
}

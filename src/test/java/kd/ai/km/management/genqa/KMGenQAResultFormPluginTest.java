/*
 * Drives the QA-generation result form through console commands and checks its saving path and its
 * continue/reset path. Each test builds a knowledge base with a record, opens the generation
 * dialog from the list's genqa item and clicks btngenqa. The result form then lists the generated
 * pairs of each knowledge record with a qacount. The first test unticks one pair, saves with btnok
 * and checks the stored _qa rows, then clicks btnok again to reach the QA tab; the second
 * generates for two records, continues, and resets back to the configuration form.
 */
package kd.ai.km.management.genqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class KMGenQAResultFormPluginTest extends GenQATestBase {

    @Test
    void savesTheSelectedPairsAndTheSuccessPageShowsTheQAList() {
        String entity = knowledgeBaseWithRecord("结果保存库");
        run("open " + entity, "select 0", "item genqa", "set gencount 3", "set procedural true", "click btngenqa");
        // Unticking pair 1 of the three requested must leave the record's qacount at 2, which the
        // saved rows and the success page then have to match.
        String out = run("set selectstatus false 1", "show");
        assertTrue(out.contains("knlname=报销制度, qacount=2"), out);
        out = run("click btnok", "show");
        assertTrue(out.contains("fields: id=0, qacount=2, knlname=报销制度, questiontype=conceptual,procedural, contentformat=0"), out);
        // Two stored rows show the unticked pair was not saved, and associateknl of the first row
        // points back to the source record.
        List<DynamicObject> pairs = DataStore.find(entity + "_qa", new QFilter[0], "id");
        assertEquals(2, pairs.size());
        assertEquals("员工出差需提前在系统中提交出差申请。", pairs.get(0).getString("answer"));
        assertEquals("报销制度", pairs.get(0).getDynamicObject("associateknl").getString("name"));

        // A second btnok on the success page switches the knowledge base to its tabqa tab and
        // shows the _qa list.
        out = run("click btnok", "show");
        assertTrue(out.contains("activeTab: tabap: tabqa"), out);
        assertTrue(out.contains("list " + entity + "_qa: 2 rows"), out);
        run("close");
    }

    @Test
    void continuesWithNewPairsAndReopensTheConfigurationWithTheLastSettings() {
        String entity = knowledgeBaseWithRecord("结果续生成库");
        run("open " + entity + " type=bill", "set name 考勤制度", "set inputcontent_tag 员工每天九点前打卡。迟到三次扣除全勤奖。",
                "op save", "op submit", "op audit", "close");
        String out = run("open " + entity, "select 0 1", "item genqa", "set coverarea 续生成领域", "set gencount 2",
                "click btngenqa", "show");
        // The regex keeps only the knowledge name of entry [0] with qacount=2, so the later check
        // does not depend on which record lists first.
        String first = out.replaceAll("(?s).*\\[0\\] [^\\n]*knlname=(\\S+), qacount=2.*", "$1");
        // After continuing and unticking pair 0, the same record must show qacount=3 rather than
        // 2.
        out = run("click continue_genqa", "set selectstatus false 0", "show");
        assertTrue(out.contains("entry knlentry: 2 rows, current 0"), out);
        assertTrue(out.contains("knlname=" + first + ", qacount=3"), out);
        assertTrue(out.contains("question=“住宿费按城市等级标准报销”具体指什么？"), out);
        // btnreset reopens aikm_genqa_config filled with this run's coverarea and gencount.
        out = run("click btnreset", "show");
        assertTrue(out.contains("opened: aikm_genqa_config"), out);
        assertTrue(out.contains("coverarea=续生成领域, conceptual=true, procedural=false, contextual=false, gencount=2"), out);
        run("close", "close");
    }
}

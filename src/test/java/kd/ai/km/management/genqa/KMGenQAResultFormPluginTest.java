package kd.ai.km.management.genqa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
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
        String out = run("set selectstatus false 1", "show");
        assertTrue(out.contains("knlname=报销制度, qacount=2"), out);
        out = run("click btnok", "show");
        assertTrue(out.contains("fields: id=0, qacount=2, knlname=报销制度, questiontype=conceptual,procedural, contentformat=0"), out);
        List<DynamicObject> pairs = DataStore.find(entity + "_qa", new QFilter[0], "id");
        assertEquals(2, pairs.size());
        assertEquals("员工出差需提前在系统中提交出差申请。", pairs.get(0).getString("answer"));
        assertEquals("报销制度", pairs.get(0).getDynamicObject("associateknl").getString("name"));

        out = run("click btnok", "show");
        assertTrue(out.contains("activeTab: tabap: tabqa"), out);
        assertTrue(out.contains("list " + entity + "_qa: 2 rows"), out);
        run("close");
    }

    @Test
    void continuesWithNewPairsAndReopensTheConfigurationWithTheLastSettings() {
        String entity = knowledgeBaseWithRecord("结果续生成库");
        String out = run("open " + entity, "select 0", "item genqa", "set coverarea 续生成领域", "set gencount 2",
                "click btngenqa", "click continue_genqa", "show");
        assertTrue(out.contains("qacount=4"), out);
        assertEquals(4, out.split("selectstatus=true").length - 1, out);
        assertTrue(out.contains("question=“住宿费按城市等级标准报销”具体指什么？"), out);

        out = run("click btnreset", "show");
        assertTrue(out.contains("opened: aikm_genqa_config"), out);
        assertTrue(out.contains("coverarea=续生成领域, conceptual=true, procedural=false, contextual=false, gencount=2"), out);
        run("close", "close");
    }

    @Test
    void spreadsTheCountOverChunksAndShortensTheNameSummary() {
        assertArrayEquals(new int[]{3, 2, 2}, BatchGenQATask.distributeQA(7, 3));
        assertArrayEquals(new int[]{1, 1, 0, 0}, BatchGenQATask.distributeQA(2, 4));
        assertEquals("差旅制度、考勤制度", KMGenQASuccessFormPlugin.getSummary(Arrays.asList("差旅制度", "考勤制度")));
        String summary = KMGenQASuccessFormPlugin.getSummary(Arrays.asList("一二三四五六七八九十一二三四五六七八九十",
                "甲乙丙丁戊己庚辛壬癸甲乙丙丁戊", "第三份"));
        assertEquals("一二三四五六七八九十一二三四五六七八九十、甲乙丙…等3个文档", summary);
        assertEquals("", KMGenQASuccessFormPlugin.getSummary(null));
    }
}

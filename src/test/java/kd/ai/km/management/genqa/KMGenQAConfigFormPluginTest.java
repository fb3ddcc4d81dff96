/*
 * Drives the QA generation config form, opened through the genqa item of a knowledge list on a
 * base made by knowledgeBaseWithRecord. The first case covers background generation that opens the
 * result form and saves a scheme. The second loads and renames a saved scheme from the scheme-list
 * page. The third builds the prompt from the settings and keeps a hand-edited prompt until reset,
 * and page ids taken from the run output are used to switch between the config and scheme-list
 * pages.
 */
package kd.ai.km.management.genqa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class KMGenQAConfigFormPluginTest extends GenQATestBase {

    @Test
    void generatesPairsInTheBackgroundOpensTheResultAndSavesTheScheme() {
        String entity = knowledgeBaseWithRecord("生成配置库");
        // With savescheme on, generating also saves the settings as a scheme, which the
        // aikm_genqa_scheme query below finds.
        String out = run("open " + entity, "select 0", "item genqa", "set coverarea 差旅报销", "set savescheme true",
                "click btngenqa", "show");
        assertTrue(out.contains("opened: aikm_genqa_result"), out);
        assertTrue(out.contains("knlname=报销制度, qacount=5"), out);
        assertTrue(out.contains("answer=出差结束后十个工作日内提交报销单。"), out);
        // The settings reach the result form as JSON, with coverArea among them.
        assertTrue(out.contains("\"coverArea\":\"差旅报销\""), out);
        assertTrue(QueryServiceHelper.exists("aikm_genqa_scheme",
                new QFilter[]{new QFilter("name", "=", "[配置] 概念性制度解读"), new QFilter("coverarea", "=", "差旅报销")}));
        run("close", "close");
    }

    @Test
    void loadsAndRenamesASavedSchemeFromTheSchemeList() {
        String entity = knowledgeBaseWithRecord("方案加载库");
        run("open " + entity, "select 0", "item genqa", "set coverarea 方案领域", "set procedural true", "set contextual true",
                "row modelentry 2", "set gencount 2", "set savescheme true", "listbox scenetype 操作手册", "click btngenqa", "close");
        String out = run("item genqa");
        // Group 1 captures the config page id and group 2 the scheme-list page id; the pattern
        // expects the scheme list to appear after the config page in the output.
        Matcher pages = Pattern.compile("aikm_genqa_config page (p\\d+)[\\s\\S]*aikm_genqa_schemelist page (p\\d+)").matcher(out);
        assertTrue(pages.find(), out);
        out = run("view " + pages.group(2), "show");
        // The same naming rule with scene type 操作手册 gives "[配置] 概念性操作手册".
        assertTrue(out.contains("nameview=[配置] 概念性操作手册, nameedit=[配置] 概念性操作手册, scenetype=操作手册, coverarea=方案领域"), out);

        // Loading scheme row 0 fills the config page, which is viewed again to read the restored
        // settings.
        run("row schemeentry 0", "click btn_loadscheme", "view " + pages.group(1));
        out = run("show");
        assertTrue(out.contains("coverarea=方案领域, conceptual=true, procedural=true, contextual=true, gencount=2"), out);
        // The model entry comes back with three rows and row 2 current, as it was saved.
        assertTrue(out.contains("entry modelentry: 3 rows, current 2"), out);
        assertTrue(out.contains("hidden: [btn_config, schemelistap]"), out);
        // The output shows line breaks in the prompt as a literal backslash-n, hence "\\n" in the
        // expected text.
        assertTrue(run("click btn_prompt", "show").contains("- 场景类型：操作手册\\n"));

        run("view " + pages.group(2), "click btn_edit", "set nameedit 我的方案", "click btn_save");
        assertTrue(QueryServiceHelper.exists("aikm_genqa_scheme", new QFilter[]{new QFilter("name", "=", "我的方案")}));
        run("view " + pages.group(1), "close", "close");
    }

    @Test
    void buildsThePromptFromTheSettingsAndKeepsAnEditedPromptUntilReset() {
        String entity = knowledgeBaseWithRecord("提示词库");
        String out = run("open " + entity, "select 0", "item genqa", "set coverarea 出差领域", "set procedural true",
                "row modelentry 1", "click btn_prompt", "show");
        // The prompt is built from the default scene, both question types, the format of model row
        // 1 and the coverage text.
        assertTrue(out.contains("- 场景类型：制度解读\\n- 问题类型：概念性问题,操作性问题\\n- 内容格式：详细步骤\\n- 覆盖领域：\\n出差领域"), out);
        assertTrue(out.contains("question的长度不能超过"), out);

        run("set prompt 我改过的提示词");
        // Switching scheme while the prompt is edited asks for confirmation first.
        assertTrue(run("click btn_config").contains("切换方案会清空当前编辑内容"));
        // After answering no, rebuilding the prompt keeps the edited text even though coverarea
        // has changed.
        assertTrue(run("confirm no", "set coverarea 另一个领域", "click btn_prompt", "show").contains("prompt=我改过的提示词"));
        // Reset with yes discards the edit, so the prompt is rebuilt from the current coverarea.
        run("click btn_reset", "confirm yes");
        assertTrue(run("show").contains("覆盖领域：\\n另一个领域"));
        run("close", "close");
    }
}

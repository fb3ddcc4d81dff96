/*
 * Checks the repository index scheme form. A valid scheme saves with its chunk size, its index
 * switch and a maxq of 3 that the form fills in. Invalid settings are refused one at a time, and
 * the scheme is finally closed without being saved.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.ConsoleTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class RepoSchemeFormPluginTest extends ConsoleTestBase {

    @Test
    void savesASchemeWithItsIndexSettings() {
        String out = run("open aikm_repo_scheme type=bill", "show");
        // Before indexing is switched on, maxq is disabled.
        assertTrue(out.contains("BGE_M3=") && out.contains("disabled: [maxq]"), out);
        out = run("set number rs01", "set name 索引方案", "set indexmethod BGE_M3", "set enableindex true",
                "set chunksize 250", "show", "op save", "close");
        // maxq shows 3 without ever being set, once indexing is enabled.
        assertTrue(out.contains("maxq=3") && out.contains("save succeeded"), out);
        DynamicObject scheme = QueryServiceHelper.queryOne("aikm_repo_scheme", "chunksize,maxq,enableindex",
                new QFilter[]{new QFilter("number", "=", "rs01")});
        assertEquals(250, scheme.getInt("chunksize"));
        // maxq is stored as a decimal, so it is compared through intValue().
        assertEquals(3, scheme.getBigDecimal("maxq").intValue());
        assertTrue(scheme.getBoolean("enableindex"));
    }

    @Test
    void refusesSettingsTheIndexCannotUse() {
        run("open aikm_repo_scheme type=bill", "set number rs02", "set name 错误方案");
        // Clearing both q and qa leaves no QA vector scope, which is refused.
        String out = run("set q false", "set qa false", "op save");
        assertTrue(out.contains("QA向量范围至少选择一个。"), out);
        // The message gives 512 as BGE_LARGE_ZH's dimension, so a chunk size of 600 is refused;
        // the next step drops it to 500.
        out = run("set q true", "set indexmethod BGE_LARGE_ZH", "set chunksize 600", "op save");
        assertTrue(out.contains("分块长度不能超过向量模型的维度，请检查。维度:512"), out);
        // The two messages bound maxq: 0 is refused, and the next step shows 6 is refused against
        // the limit of 5.
        out = run("set chunksize 500", "set enableindex true", "set maxq 0", "op save");
        assertTrue(out.contains("关联问题不能为0，请检查。"), out);
        out = run("set maxq 6", "op save");
        assertTrue(out.contains("关联问题上限不能超过5，请检查。"), out);
        run("close");
        // Every save was refused, so no rs02 scheme exists.
        assertFalse(QueryServiceHelper.exists("aikm_repo_scheme", new QFilter[]{new QFilter("number", "=", "rs02")}));
    }
}

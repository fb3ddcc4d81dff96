/*
 * Runs the migration form from repository 30001 into a knowledge base. It checks the copied
 * document, its chunks and its attachment, and a second run that skips what is already there. It
 * also checks the refusals when the target base is not chosen or has no group. migrate() resolves
 * the entity number to its manager id and fills both pickers before clicking run.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** M7: the repository gai_repo_info 30001 (one document, two chunks) migrated into a knowledge base. */
class KMMigrationFormPluginTest extends KnowledgeBaseFormsTestBase {

    private String migrate(String kmEntity) {
        // substring(5) drops the five-character "aikm_" prefix to get back the manager number, so
        // "aikm_x" gives "x".
        long managerId = QueryServiceHelper.queryOne("aikm_knl_manager", "id",
                new QFilter[]{new QFilter("number", "=", kmEntity.substring(5))}).getLong("id");
        return run("open aikm_km_migration", "set gaikm 30001", "set commonkm " + managerId, "click run");
    }

    @Test
    void migratesTheDocumentWithItsChunksAndAttachmentOnce() {
        String kmEntity = openNewKnowledgeBase("迁移目标库", false);
        // The base needs at least one group to migrate into; the document is expected to land in
        // this one, as the group_id check below shows.
        String group = addGroup("迁移", null);
        String out = migrate(kmEntity);
        assertTrue(out.contains("导入已完成。共导入1篇文章。"), out);

        // The migrated document keeps the source id 30101, which is also how the rerun recognises
        // it.
        DynamicObject doc = row(kmEntity, "id", 30101L);
        assertEquals("doc-30101", doc.getString("number"));
        assertEquals("员工手册.txt", doc.getString("name"));
        assertEquals("common", doc.getString("type"));
        assertEquals(Long.parseLong(group), doc.getLong("group_id"));
        assertEquals(100L, doc.getLong("org_id"));
        DynamicObjectCollection segments = doc.getDynamicObjectCollection("segmententity");
        assertEquals(2, segments.size());
        assertTrue(segments.get(0).getString("segment_tag").startsWith("员工每年享有十天带薪年假"));
        assertTrue(segments.get(1).getString("segment_tag").startsWith("请假需提前三个工作日"));
        // inputcontent_tag is the two segment tags joined in order, with no separator.
        assertEquals(segments.get(0).getString("segment_tag") + segments.get(1).getString("segment_tag"),
                doc.getString("inputcontent_tag"));
        // The attachment is filed under document id 30101 with the knowledge entity as its bill
        // type.
        assertTrue(QueryServiceHelper.exists("bos_attachment", new QFilter[]{new QFilter("finterid", "=", "30101"),
                new QFilter("fbilltype", "=", kmEntity)}));

        // a second run skips the document already migrated
        out = migrate(kmEntity);
        assertTrue(out.contains("导入已完成。共导入0篇文章。"), out);
        // After the rerun the entity still holds a single record.
        assertEquals(1, QueryServiceHelper.query(kmEntity, "id", new QFilter[0]).size());
    }

    @Test
    void asksForBothKnowledgeBasesBeforeRunning() {
        // Only the source is set, so the run should stop with a prompt to choose both bases.
        String out = run("open aikm_km_migration", "set gaikm 30001", "click run", "close");
        assertTrue(out.contains("请选择源知识库和目标知识库。"), out);
        // A missing choice is reported as a message, not as an error.
        assertFalse(out.contains("error:"), out);
    }

    @Test
    void refusesAKnowledgeBaseWithoutGroups() {
        String kmEntity = openNewKnowledgeBase("无分组迁移库", false);
        String out = migrate(kmEntity);
        assertTrue(out.contains("选择的知识库没有分组，请至少创建一个分组。"), out);
        assertFalse(out.contains("导入已完成"), out);
        // The refusal comes before anything is written, so no document 30101 exists.
        assertNull(row(kmEntity, "id", 30101L));
    }
}

/*
 * Checks the delete-entity list action. It removes a knowledge base's generated entities, their
 * config rows and the user grants while the manager row stays in place, and it must still work on
 * a row whose QA and group entity ids are empty. Each case deletes the manager row itself at the
 * end, because the action leaves it.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class KMManagerExtListPluginTest extends ManagerListTestBase {

    @Test
    void deleteEntityRemovesEntitiesConfigAndGrantsButKeepsTheRow() {
        String number = createKnowledgeBase("删实体库", false).getString("number");
        String kmEntity = "aikm_" + number;
        // Unlike tbldel, this item should leave the row, as assertNotNull(manager(number))
        // confirms.
        String out = openManagerRow(number) + run("item deleteentity");
        assertTrue(out.contains("删除实体成功"), out);
        assertNotNull(manager(number));
        for (String entity : new String[]{kmEntity, kmEntity + "_qa", kmEntity + "_group"}) {
            assertNull(MetadataDao.getMetadataByNumber(entity), entity);
        }
        assertFalse(QueryServiceHelper.exists("bos_knl_kmconfig",
                new QFilter[]{new QFilter("kmformid", "in", new String[]{kmEntity, kmEntity + "_qa"})}));
        // Neither the base grant nor the _qa grant may remain for user 10001.
        assertFalse(userGranted(10001L, kmEntity) || userGranted(10001L, kmEntity + "_qa"));
        // The row left without entities would trouble later tests that go over every knowledge base.
        DeleteServiceHelper.delete("aikm_knl_manager", new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void aRowWithoutQAAndGroupEntityIdsStillHasItsKnowledgeEntityRemoved() {
        DynamicObject created = createKnowledgeBase("缺实体库", false);
        String number = created.getString("number");
        DynamicObject row = BusinessDataServiceHelper.loadSingle("aikm_knl_manager",
                new QFilter[]{new QFilter("number", "=", number)});
        // With kmqaentityid and kmgroupentityid cleared, the action has only the base entity id to
        // go on and must still remove that entity.
        row.set("kmqaentityid", null);
        row.set("kmgroupentityid", null);
        SaveServiceHelper.save(new DynamicObject[]{row});
        String out = openManagerRow(number) + run("item deleteentity");
        assertTrue(out.contains("删除实体成功"), out);
        assertNull(MetadataDao.getMetadataByNumber("aikm_" + number));
        DeleteServiceHelper.delete("aikm_knl_manager", new QFilter[]{new QFilter("number", "=", number)});
    }
}

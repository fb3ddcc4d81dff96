/*
 * Checks the delete action of the knowledge-base manager list in two cases. In the first, a
 * successful delete removes the manager row, the three generated entities, their config rows and
 * the user grant. In the second, the delete is refused while a QA pair exists or while an enabled
 * agent refers to the base. Both cases go through openManagerRow, which waits for the list's
 * recount before it filters and selects the row.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;

class KMManageDeleteOpPluginTest extends ManagerListTestBase {

    @Test
    void deletesTheKnowledgeBaseWithItsEntitiesConfigAndGrants() {
        String number = createKnowledgeBase("待删除库", false).getString("number");
        // The knowledge entity number is "aikm_" plus the manager number, and the _qa and _group
        // entities are named from it.
        String kmEntity = "aikm_" + number;
        String out = openManagerRow(number) + run("item tbldel");
        assertTrue(out.contains("delete succeeded"), out);
        assertNull(manager(number));
        for (String entity : new String[]{kmEntity, kmEntity + "_qa", kmEntity + "_group"}) {
            assertNull(MetadataDao.getMetadataByNumber(entity), entity);
        }
        // Only the base and _qa entities are queried for config rows; the _group entity is not
        // checked here.
        assertFalse(QueryServiceHelper.exists("bos_knl_kmconfig",
                new QFilter[]{new QFilter("kmformid", "in", new String[]{kmEntity, kmEntity + "_qa"})}));
        // User 10001's grant on the base entity must be withdrawn with the rest.
        assertFalse(userGranted(10001L, kmEntity));
    }

    @Test
    void refusesWhileItHoldsKnowledgeOrAnEnabledAgentRefersToIt() {
        DynamicObject withQa = createKnowledgeBase("有问答库", false);
        // A QA pair in the knowledge base (saved as the QA bill stores it) is knowledge too.
        DynamicObject qa = BusinessDataServiceHelper.newDynamicObject("aikm_" + withQa.getString("number") + "_qa");
        qa.set("question", "怎么请假");
        qa.set("answer", "找主管");
        // The QA row is saved straight through SaveServiceHelper, so no form is involved in making
        // the base hold knowledge.
        SaveServiceHelper.save(new DynamicObject[]{qa});
        String out = openManagerRow(withQa.getString("number")) + run("item tbldel");
        assertTrue(out.contains("知识库[" + withQa.getString("number") + "]中存在知识，不允许删除。"), out);
        assertNotNull(manager(withQa.getString("number")));

        DynamicObject referred = createKnowledgeBase("被引用库", false);
        // A disabled process ("0") and an enabled agent ("1") both refer to the base, but only the
        // enabled one may be named in the refusal, as the assertion against "停用流程" below checks.
        referBy("gai_process", "停用流程", "0", referred.getLong("id"));
        referBy("gai_agent", "在用助手", "1", referred.getLong("id"));
        out = openManagerRow(referred.getString("number")) + run("item tbldel");
        assertTrue(out.contains("当前知识库已被智能体[在用助手]引用，请删除后再试。"), out);
        assertFalse(out.contains("停用流程"), out);
        assertNotNull(manager(referred.getString("number")));
    }
}

/*
 * Tests creating a knowledge base through the manager list's create form. A new base must get
 * knowledge, "_qa" and "_group" entities named from its code, a config row for the knowledge and
 * QA entities, and a permission row for user 10001 on the knowledge entity. A code with anything
 * other than lower case letters and digits is refused with a prompt.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.km.ConsoleTestBase;
import kd.ai.km.utils.KMManageUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class KMCreateFormPluginTest extends ConsoleTestBase {

    @Test
    void createsTheKnowledgeBaseWithItsEntitiesConfigAndGrants() {
        DynamicObject manager = createKnowledgeBase("制度问答", false);
        assertNotNull(manager);
        String number = manager.getString("number");
        String kmEntity = KMManageUtils.getKMEntityNumber(number);
        assertEquals("aikm_" + number, kmEntity);
        assertEquals(kmEntity + "_qa", KMManageUtils.getKMQAEntityNumber(number));
        assertEquals(kmEntity + "_group", KMManageUtils.getKMGroupEntityNumber(number));
        assertNotNull(EntityMetadataCache.getDataEntityType(kmEntity + "_qa"));
        // The knowledge and QA entities each need their own config row, looked up by kmformid.
        assertTrue(QueryServiceHelper.exists("bos_knl_kmconfig", new QFilter("kmformid", "=", kmEntity).toArray()));
        assertTrue(QueryServiceHelper.exists("bos_knl_kmconfig", new QFilter("kmformid", "=", kmEntity + "_qa").toArray()));
        assertTrue(QueryServiceHelper.exists("perm_userperm",
                new QFilter[]{new QFilter("user", "=", 10001L), new QFilter("entity", "=", kmEntity)}));
    }

    @Test
    void refusesACodeThatIsNotLowerCaseLettersAndDigits() {
        // "KB_01" holds upper case letters and an underscore, so confirming must be refused.
        String out = run("open aikm_knl_manager", "item tblnewkm", "set knowledge_name 大写", "set knowledge_number KB_01",
                "click btnok");
        assertTrue(out.contains("知识库编码只能包含小写字母和数字。"), out);
    }
}

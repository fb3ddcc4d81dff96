/*
 * Lowers the app parameter knlversion to 3 and checks that opening the manager list opens the
 * upgrade form modally instead. Confirming that form must rewrite the knowledge entity's metadata
 * and raise the version to 4. The finally block writes version 4 back whatever happens, and
 * subEntryTable reads the rewritten table name from the entity metadata.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.km.ConsoleTestBase;
import kd.ai.km.utils.AppParameterUtils;
import kd.bos.metadata.dao.MetadataDao;

class UpgradeKMEntityPluginTest extends ConsoleTestBase {

    @Test
    void anOldVersionOpensTheUpgradeWhichFixesTheEntitiesAndRaisesTheVersion() {
        String kmEntity = "aikm_" + createKnowledgeBase("升级库", false).getString("number");
        AppParameterUtils.saveAppParam(Collections.singletonMap("knlversion", 3));
        try {
            String out = run("open aikm_knl_manager");
            assertTrue(out.contains("opened: aikm_upgrade_kmentity") && out.contains("(Modal)"), out);
            // The manager list itself must not open while the upgrade is pending.
            assertTrue(out.contains("not opened: aikm_knl_manager"), out);
            out = run("click btnok");
            assertTrue(out.contains("知识库升级完成。"), out);
            assertEquals(4, AppParameterUtils.getAppParam().get("knlversion"));
            // After the upgrade, the subentryentity table is named "t_" + kmEntity + "_index".
            assertEquals("t_" + kmEntity + "_index", subEntryTable(kmEntity));

            // Opened again from the list once the version is current, it only says so.
            out = run("open aikm_upgrade_kmentity needcompareversion=true", "click btnok");
            assertTrue(out.contains("知识库已经升级，无需再升级。"), out);
        } finally {
            AppParameterUtils.saveAppParam(Collections.singletonMap("knlversion", 4));
        }
    }

    private static String subEntryTable(String kmEntity) {
        // Walks the top-level fields for segmententity, then its nested fields for subentryentity,
        // and returns null when either one is missing.
        for (Object field : MetadataDao.getMetadataByNumber(kmEntity).getJSONArray("fields")) {
            JSONArray subFields = ((JSONObject) field).getJSONArray("fields");
            if ("segmententity".equals(((JSONObject) field).getString("key")) && subFields != null) {
                for (Object sub : subFields) {
                    if ("subentryentity".equals(((JSONObject) sub).getString("key"))) {
                        return ((JSONObject) sub).getString("tableName");
                    }
                }
            }
        }
        return null;
    }
}

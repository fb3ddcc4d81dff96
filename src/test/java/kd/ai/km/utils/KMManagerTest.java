/*
 * Imports files into a knowledge base through KMManager and checks the stored knowledge record and
 * attachment row, and whether retrieval finds the record. The two helpers look up the manager row
 * of a knowledge base and the attachment row of a record. The first test imports a markdown file,
 * checks each stored field against the bytes it was given, then retrieves it by a question. The
 * second test imports a .java file, whose attachment row keeps an empty file id. It also checks
 * that whitespace-only content and an unknown manager id are refused.
 */
package kd.ai.km.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.ai.km.service.AIKMServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** S4: a file imported into a knowledge base: uploaded, attached, parsed, saved, submitted and audited. */
class KMManagerTest extends KnowledgeBaseFormsTestBase {

    /**
     * The manager's number is the entity key without its first five characters, so a base is found
     * from its entity name alone.
     */
    private long managerId(String kmEntity) {
        return QueryServiceHelper.queryOne("aikm_knl_manager", "id",
                new QFilter[]{new QFilter("number", "=", kmEntity.substring(5))}).getLong("id");
    }

    /**
     * An attachment row is matched by its bill type (the entity) and its interid, which is
     * compared as a string, so the numeric id is converted first.
     */
    private static DynamicObject attachment(String kmEntity, long id) {
        return QueryServiceHelper.queryOne("bos_attachment", "fattachmentname,ffileid,fattachmentsize",
                new QFilter[]{new QFilter("fbilltype", "=", kmEntity), new QFilter("finterid", "=", String.valueOf(id))});
    }

    @Test
    void importsAFileAsAuditedKnowledgeThatRetrievalFinds() {
        String kmEntity = openNewKnowledgeBase("文件导入库", true);
        long group = Long.parseLong(addGroup("制度", null));
        byte[] data = "# 报销\n住宿每晚不超过五百元，需提供发票。".getBytes(StandardCharsets.UTF_8);
        long repo = managerId(kmEntity);
        // The callback sets the number before the record is stored, which is why BX-01 is read
        // back below.
        long id = new KMManager(repo).save(group, "报销制度.md", data, d -> d.set("number", "BX-01"));

        DynamicObject doc = row(kmEntity, "id", id);
        // Status C and uploadstatus G are the values an import leaves on a record.
        assertEquals("C", doc.getString("status"));
        assertEquals("BX-01", doc.getString("number"));
        assertEquals(group, doc.getLong("group_id"));
        // The hash is the SHA-256 hex of the raw bytes, and attachsize is their byte count; each
        // Chinese character takes three bytes in UTF-8, so the size is larger than the character
        // count.
        assertEquals(DigestUtils.sha256Hex(data), doc.getString("filehash"));
        assertEquals(data.length, doc.getInt("attachsize"));
        assertEquals("G", doc.getString("uploadstatus"));
        assertTrue(doc.getString("inputcontent_tag").contains("住宿每晚不超过五百元"), doc.getString("inputcontent_tag"));
        // A stored file's id ends in its file name.
        assertTrue(attachment(kmEntity, id).getString("ffileid").endsWith("/报销制度.md"));

        // Retrieval runs over this knowledge base's manager id only, and the imported record must
        // be the top hit among at most 3.
        List<VectorResult> hits = new AIKMServiceImpl().retrieval("住宿每晚报销多少", Collections.singletonList(repo),
                "TEXT_ONLY", 3, null, null, null);
        assertEquals(id, hits.get(0).getChunk().getKnowledgeId().longValue());
    }

    @Test
    void keepsForbiddenFilesOffTheFileServiceAndRefusesEmptyContentAndUnknownBases() {
        String kmEntity = openNewKnowledgeBase("文件规则库", false);
        long group = Long.parseLong(addGroup("代码", null));
        KMManager manager = new KMManager(managerId(kmEntity));
        // A .java file is still saved and reaches status C, but its attachment row keeps an empty
        // file id.
        long id = manager.save(group, "Demo.java", "class Demo { int days = 10; }".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("C", row(kmEntity, "id", id).getString("status"));
        assertEquals("", attachment(kmEntity, id).getString("ffileid"));

        // Passing id 424242 explicitly lets the test look for what a failed save left behind.
        KDBizException empty = assertThrows(KDBizException.class,
                () -> manager.save(424242L, group, "空.txt", "  ".getBytes(StandardCharsets.UTF_8), null));
        assertEquals("知识内容不能为空。", empty.getMessage());
        // The refused save leaves no knowledge row, but the attachment row already exists, so the
        // attachment is written before the content check.
        assertNull(row(kmEntity, "id", 424242L));
        assertNotNull(attachment(kmEntity, 424242L));

        // An unknown manager id is refused when KMManager is constructed, with error code 102.
        KDBizException unknown = assertThrows(KDBizException.class, () -> new KMManager(1L));
        assertEquals("102", unknown.getErrorCode().getCode());
    }
}

/*
 * Checks the reimport form aikm_knl_reimport, which parses the attachments of saved documents
 * again or copies selected documents to a target knowledge base. Documents are put in place
 * through the uploadfile OpenAPI and then un-audited, because the form accepts only saved rows.
 * The tests drive the form with console commands and switch between the form page and the embedded
 * list page by the page ids found in the output. They check the effects by loading rows from
 * DataStore and attachments from AttachmentServiceHelper.
 */
package kd.ai.km.management.kmreimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.ai.km.ConsoleTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;

class KMReimportFormPluginTest extends ConsoleTestBase {

    /** Imports a text file into the knowledge base and un-audits it, so it is a saved (status A) document. */
    private long importSavedDocument(DynamicObject kb, String fileName, String text) throws Exception {
        // A fresh temp directory for each call keeps same-named files of different tests apart;
        // the file name later serves as the document name the tests search for.
        File file = new File(Files.createTempDirectory("reimport").toFile(), fileName);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Backslashes in the path become slashes so the path can go into the JSON string without
        // escaping.
        String out = run("api aikmins/uploadfile {\"repoId\":" + kb.getLong("id") + ",\"groupNumber\":\"g1\",\"file\":{\"path\":\""
                + file.getAbsolutePath().replace("\\", "/") + "\"}}");
        // The new knowledge id is the numeric data field of the reply; if it is missing, the
        // assertion fails the test and shows the full output.
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(out);
        assertTrue(id.find(), out);
        run("open aikm_" + kb.getString("number") + " pk=" + id.group(1), "op unaudit", "close");
        return Long.parseLong(id.group(1));
    }

    private static String page(String out, String form) {
        // Finds the page id printed after a form name, e.g. "aikm_knl_reimport page p3" yields p3,
        // so a test can later return to that page with "view".
        Matcher page = Pattern.compile(form + " page (p\\d+)").matcher(out);
        assertTrue(page.find(), out);
        return page.group(1);
    }

    @Test
    void reimportAllParsesTheAttachmentsOfSavedDocumentsAgain() throws Exception {
        DynamicObject kb = createKnowledgeBase("重导全部库", false);
        String entity = "aikm_" + kb.getString("number");
        long doc = importSavedDocument(kb, "差旅.txt", "差旅制度\n员工出差需提前提交出差申请。");
        // Overwriting inputcontent_tag makes the stored text differ from the attachment, so the
        // later equality proves the file was parsed again.
        run("open " + entity + " pk=" + doc, "set inputcontent_tag 已被改写", "op save", "close");

        // With needSplit set, the reimport must also rebuild the segment entries that are checked
        // below.
        String out = run("open aikm_knl_reimport", "set knl " + kb.getLong("id"), "set needSplit true", "click reimportall",
                "confirm yes");
        assertTrue(out.contains("导入完成。1文档."), out);
        DynamicObject stored = DataStore.load(entity, doc);
        assertEquals("差旅制度\n员工出差需提前提交出差申请。", stored.getString("inputcontent_tag"));
        assertTrue(stored.getDynamicObjectCollection("segmententity").get(0).getString("segment_tag").contains("出差申请"));
        run("close");
    }

    @Test
    void copiesTheSelectedDocumentsWithAttachmentAndGroupToTheTargetKnowledgeBase() throws Exception {
        DynamicObject source = createKnowledgeBase("复制源库", false);
        DynamicObject target = createKnowledgeBase("复制目标库", false);
        long doc = importSavedDocument(source, "考勤.txt", "考勤制度\n员工每天九点前打卡。");
        String out = run("open aikm_knl_reimport", "set knl " + source.getLong("id"));
        String formPage = page(out, "aikm_knl_reimport");
        // The source knowledge base's list has its own page; rows are selected there before
        // returning to the form page.
        String listPage = page(out, "aikm_" + source.getString("number") + " list");
        // Setting sync with a target knowledge base makes reimportselect copy the documents into
        // that base.
        out = run("view " + listPage, "select 0", "view " + formPage, "set sync true", "set targetknl " + target.getLong("id"),
                "click reimportselect");
        assertTrue(out.contains("导入完成。1文档."), out);

        String targetEntity = "aikm_" + target.getString("number");
        List<DynamicObject> copies = DataStore.find(targetEntity, new QFilter[]{new QFilter("name", "=", "考勤.txt")}, "id");
        assertEquals(1, copies.size());
        DynamicObject copy = copies.get(0);
        // A different id shows the copy is a new record and not the source record moved.
        assertTrue(copy.getLong("id") != doc);
        assertEquals("考勤制度\n员工每天九点前打卡。", copy.getString("inputcontent_tag"));
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(targetEntity, copy.getLong("id"), "attachmentpanelap");
        assertEquals("考勤.txt", attachments.get(0).get("name"));
        // The copy's group is loaded from the target's _group entity and must keep the number g1
        // used at upload.
        DynamicObject group = DataStore.load(targetEntity + "_group", copy.getLong("group_id"));
        assertEquals("g1", group.getString("number"));
        run("close");
    }

    @Test
    void refusesAMissingOrSameTargetAndDocumentsThatAreNotSaved() throws Exception {
        DynamicObject kb = createKnowledgeBase("重导校验库", false);
        long doc = importSavedDocument(kb, "制度.txt", "制度\n按时提交周报。");
        // With no source knowledge base set, reimportselect shows no tip at all.
        String out = run("open aikm_knl_reimport", "click reimportselect");
        assertFalse(out.contains("tip:"), out);
        String formPage = page(out, "aikm_knl_reimport");
        out = run("set knl " + kb.getLong("id"));
        String listPage = page(out, "aikm_" + kb.getString("number") + " list");
        // With a source set but no list row selected, the click reports that no rows are selected.
        assertTrue(run("click reimportselect").contains("no select rows"));
        run("view " + listPage, "select 0", "view " + formPage);

        // Turning sync on must list flexpanelap2 as hidden in the form output.
        assertTrue(run("set sync true", "show").contains("hidden: [flexpanelap2]"));
        assertTrue(run("click reimportselect").contains("please select target knl."));
        // A target equal to the source is refused for both reimportselect and reimportall.
        assertTrue(run("set targetknl " + kb.getLong("id"), "click reimportselect")
                .contains("target knl can not be same as source knl."));
        assertTrue(run("click reimportall", "confirm yes").contains("target knl can not be same as source knl."));

        // Sync is turned off before the document is submitted, so the same-target check no longer
        // hides the status check that follows.
        run("set sync false", "open aikm_" + kb.getString("number") + " pk=" + doc, "op submit", "close", "view " + formPage);
        out = run("click reimportselect");
        assertTrue(out.contains("只能选择暂存的数据。"), out);
        // Answering no to the confirmation must not run an import.
        assertFalse(run("click reimportall", "confirm no").contains("导入完成"));
        run("close");
    }
}

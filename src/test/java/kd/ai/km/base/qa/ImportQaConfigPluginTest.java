/*
 * Tests importing QA pairs from an Excel sheet into a knowledge base's "_qa" entity through the
 * list's import wizard. The first step will not go on without an uploaded file; after upload the
 * config step previews the sheet, where row picks the first data row and clo the question column,
 * with the answer taken from the next column. Confirming stores the pairs in the focused group.
 * Workbooks are written with POI into a JUnit temporary directory: a new-format one for the first
 * test, an old-format one with a blank row and a merged cell for the second.
 */
package kd.ai.km.base.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.km.KnowledgeBaseFormsTestBase;
import kd.bos.dataentity.entity.DynamicObject;

/** B6: QA pairs imported from an Excel sheet, from the chosen start row and column. */
class ImportQaConfigPluginTest extends KnowledgeBaseFormsTestBase {

    /**
     * JUnit creates this directory before each test and removes it afterwards.
     */
    @TempDir
    File dir;

    @Test
    void importsTheQaPairsOfAnExcelSheetFromTheChosenRowAndColumn() throws IOException {
        String kmEntity = openNewKnowledgeBase("导入问答库", false);
        String group = addGroup("假期", null);
        // Cells fill the sheet three per row: a header row, then two data rows that each start
        // with an ordinal.
        File excel = excel("序号", "问题", "答案", "1", "年假几天", "五天", "2", "病假怎么请", "提交证明");
        String out = run("tab tabap tabqa", "focus " + group, "item importkmqa", "click buttonnext");
        // Next without an upload gives a prompt, and the config form does not open.
        assertTrue(out.contains("请先上传文件。"), out);
        assertFalse(out.contains("aikm_knl_qa_import_config"), out);

        out = run("upload attachmentpanelap " + excel.getPath(), "click buttonnext", "show");
        assertTrue(out.contains("filename: qa.xlsx"), out);
        assertTrue(out.contains("comboItems: combofield: 0=问答"), out);
        // Before row and clo are set the preview starts at the first row and column, so the
        // ordinal and question headers appear as question and answer.
        assertTrue(out.contains("question=序号, answer=问题"), out);
        // Both values are one-based: data starts at the second sheet row and questions at the
        // second column, giving "年假几天" with answer "五天".
        out = run("set row 2", "set clo 2", "show");
        assertTrue(out.contains("[0] id=0, seq=1, question=年假几天, answer=五天"), out);
        assertTrue(out.contains("entry entryentity: 2 rows"), out);

        out = run("click buttonok", "show");
        assertTrue(out.contains("list " + kmEntity + "_qa: 2 rows"), out);
        DynamicObject qa = row(kmEntity + "_qa", "question", "病假怎么请");
        assertEquals("提交证明", qa.getString("answer_tag"));
        // The pair belongs to the focused group and to org 100.
        assertEquals(Long.parseLong(group), qa.getLong("group_id"));
        assertEquals(100L, qa.getLong("org_id"));
        // The header row above the start row is not imported.
        assertNull(row(kmEntity + "_qa", "question", "问题"));
    }

    @Test
    void importsAnOldWorkbookWithABlankRowAndAMergedCellOverAnAbsentRow() throws IOException {
        String kmEntity = openNewKnowledgeBase("旧格式导入库", false);
        String group = addGroup("福利", null);
        File excel = new File(dir, "qa.XLS");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(excel)) {
            HSSFSheet sheet = workbook.createSheet("问答");
            // A null entry leaves sheet row 2 uncreated, a blank row between the first and second
            // pairs.
            String[][] rows = {{"问题", "答案"}, {"年假几天", "五天"}, null, {"病假怎么请", "提交证明"}, {"婚假几天", "三天"}};
            for (int i = 0; i < rows.length; i++) {
                // The null check sits in the loop condition so a null row creates nothing; j == 0
                // creates the row and j == 1 reuses it.
                for (int j = 0; rows[i] != null && j < 2; j++) {
                    (j == 0 ? sheet.createRow(i) : sheet.getRow(i)).createCell(j).setCellValue(rows[i][j]);
                }
            }
            // Merges column A over zero-based rows 4 and 5, and row 5 was never created, so the
            // region runs past the last row.
            sheet.addMergedRegion(new CellRangeAddress(4, 5, 0, 0));
            workbook.write(out);
        }
        String out = run("tab tabap tabqa", "focus " + group, "item importkmqa",
                "upload attachmentpanelap " + excel.getPath(), "click buttonnext", "set row 2", "show");
        // From start row 2 the blank row is skipped, so the three entries are the three data rows
        // and the last of them has seq 3.
        assertTrue(out.contains("[2] id=0, seq=3, question=婚假几天, answer=三天"), out);
        out = run("click buttonok", "show");
        assertTrue(out.contains("list " + kmEntity + "_qa: 3 rows"), out);
        assertEquals("三天", row(kmEntity + "_qa", "question", "婚假几天").getString("answer_tag"));
    }

    /**
     * Writes the cells into a new "qa.xlsx": cell i goes to row i / 3 and column i % 3, so the
     * fifth value (i = 4) lands in row 1, column 1.
     */
    private File excel(String... cells) throws IOException {
        File file = new File(dir, "qa.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("问答");
            for (int i = 0; i < cells.length; i++) {
                // Creates the row for the first of each three cells and reuses it for the other
                // two.
                XSSFRow row = sheet.getRow(i / 3) == null ? sheet.createRow(i / 3) : sheet.getRow(i / 3);
                row.createCell(i % 3).setCellValue(cells[i]);
            }
            workbook.write(out);
        }
        return file;
    }
}

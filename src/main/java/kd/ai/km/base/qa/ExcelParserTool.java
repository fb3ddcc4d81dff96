package kd.ai.km.base.qa;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description: excel 解析工具类
 */
public class ExcelParserTool {

    /**
     * 解析excel, 获取数据
     *
     * @param in 文件输入流
     * @param type 文件后缀类型
     * @return 解析结果, 其中数据并不是标准的json字符, 类似于{ "0": {} }, 最外一层key为sheet, 第二层key为行号
     *         第三层key为列号
     * @throws IOException 读取文件失败
     */
    public static ExcelParserData parse(InputStream in, String type) throws IOException {
        // Any type other than "xls" in any case is opened as XSSF, so an unknown extension
        // reaches the OOXML reader. The workbook is closed once parsed.
        try (Workbook workBook = getWorkbook(in, type)) {
            DataFormatter formatter = new DataFormatter();
            return excelParse(formatter, workBook);
        }
    }

    /**
     * 解析excel
     *
     * @param formatter 解析工具类
     * @param workbook poi workbook对象
     * @return 解析结果, 其中数据并不是标准的json字符, 类似于{ "0": {} }, 最外一层key为sheet, 第二层key为行号
     *         第三层key为列号
     */
    private static ExcelParserData excelParse(DataFormatter formatter, Workbook workbook) {
        // Keys of data are sheet index strings, so data.get("0") is the first sheet; sheets with
        // no kept cells are left out of data.
        JSONObject data = new JSONObject();
        Map<Integer, String> sheets = new HashMap<>();
        ExcelParserData excelParserData = new ExcelParserData();
        // 总行数
        int rowNumbers;
        // 循环输出表格中的内容
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            // 获取sheet表
            Sheet sheet = workbook.getSheetAt(i);
            // Hidden sheets are skipped before their name is recorded, so they never appear in the
            // sheet list or the data.
            boolean isSheetHidden = workbook.isSheetHidden(i);
            if (isSheetHidden) {
                continue;
            }
            // An empty visible sheet still gets a name entry, so it shows in the drop-down even
            // though data has no key for it.
            sheets.put(i, workbook.getSheetName(i));
            rowNumbers = sheet.getPhysicalNumberOfRows();
            if (rowNumbers <= 0) {
                continue;
            }
            JSONObject jsonSheetData = new JSONObject();
            // Merged values are gathered per sheet before the rows are read, so a blank cell
            // inside a merged block can take the block's value.
            Map<String, String> mergeCellRelation = getMergeCellRelation(sheet, formatter);

            for (Row row : sheet) {
                // Rows with zero height are treated as hidden and left out entirely.
                if (row.getZeroHeight()) {
                    continue;
                }
                // 创建一个新的JSONObject对象用于存储每一行的数据
                JSONObject rowJson = new JSONObject(true);
                // 遍历行中的每个单元格
                row.forEach(cell -> {
                    // Keys use the physical POI column index, so a skipped hidden column leaves a
                    // gap, e.g. keys "0" and "2".
                    int columnIndex = cell.getColumnIndex();
                    if (sheet.isColumnHidden(cell.getColumnIndex())) {
                        return;
                    }
                    String cellValue = ExcelParserTool.getCellValue(cell, formatter, mergeCellRelation);
                    // Blank cells are not stored, so later readers must expect missing column
                    // keys.
                    if (StringUtils.isBlank(cellValue)) {
                        return;
                    }
                    // 使用列索引作为键，单元格值作为值存入JSONObject对象
                    rowJson.put(String.valueOf(columnIndex), cellValue);
                });
                if (!rowJson.isEmpty()) {
                    // Row keys are the zero-based sheet row number, not a position in the result,
                    // so skipped rows leave gaps in the keys.
                    jsonSheetData.put(String.valueOf(row.getRowNum()), rowJson);
                }
            }
            if (!jsonSheetData.isEmpty()) {
                data.put(String.valueOf(i), jsonSheetData);
            }
        }
        excelParserData.setData(data);
        excelParserData.setSheetNames(sheets);
        return excelParserData;
    }

    /**
     * 根据文件类型获取 poi workbook
     *
     * @param in 上传文件输入流
     * @param type 文件扩展名
     * @return poi workbook对象
     * @throws IOException 读取文件失败
     */
    private static Workbook getWorkbook(InputStream in, String type) throws IOException {
        // The comparison ignores case and expects the extension without the dot.
        if ("xls".equalsIgnoreCase(type)) {
            return new HSSFWorkbook(in);
        } else {
            return new XSSFWorkbook(in);
        }
    }

    /**
     * 获取合并的单元格
     *
     * @param sheet 工作簿对象
     * @param formatter DataFormatter
     * @return 返回key为合并的单元格地址, value 为单元格的值
     */
    private static Map<String, String> getMergeCellRelation(Sheet sheet, DataFormatter formatter) {
        // Every cell in a merged range is mapped to the formatted text of the range's top-left
        // cell.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        if (CollectionUtils.isEmpty(mergedRegions)) {
            return new HashMap<>(0);
        }
        Map<String, String> mergeCellRelation = new HashMap<>(16);
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn = mergedRegion.getFirstColumn();
            // getRow and getCell return null for rows and cells not stored in the file. A region
            // without its top-left row has no value, and absent covered cells are never read.
            Row mergeRow = sheet.getRow(firstRow);
            if (mergeRow == null) {
                continue;
            }
            Cell mergeRowCell = mergeRow.getCell(firstColumn);
            String mergeRegionValue = formatter.formatCellValue(mergeRowCell);
            int lastRow = mergedRegion.getLastRow();
            int lastColumn = mergedRegion.getLastColumn();
            for (int i = firstRow; i <= lastRow; i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                for (int j = firstColumn; j <= lastColumn; j++) {
                    Cell cell = row.getCell(j);
                    if (cell == null) {
                        continue;
                    }
                    // Keys are A1-style addresses such as "B3", matching what getCellValue looks
                    // up.
                    mergeCellRelation.put(cell.getAddress().toString(), mergeRegionValue);
                }
            }
        }
        return mergeCellRelation;
    }

    /**
     * 获取单元格的值
     *
     * @param cell 单元格
     * @param formatter DataFormatter
     * @param mergeCellRelation 合并单元格的 map
     * @return 单元格的值
     */
    private static String getCellValue(Cell cell, DataFormatter formatter,
        Map<String, String> mergeCellRelation) {
        String cellValue = formatter.formatCellValue(cell);
        // With no merged regions, the formatted text is returned as is.
        if (mergeCellRelation.isEmpty()) {
            return cellValue;
        }
        String address = cell.getAddress().toString();
        // A cell's own non-blank text always wins over the merged value.
        if (StringUtils.isBlank(cellValue) && mergeCellRelation.containsKey(address)) {
            cellValue = mergeCellRelation.get(address);
        }
        return cellValue;
    }
}

// Stand-in for the host platform: reads the text of a document: text and markdown (UTF-8, else GBK) as they are,
// .docx through POI XWPF (paragraphs, tables as "a | b" rows), .doc through POI HWPF, .pdf through PDFBox page by
// page, .xlsx/.xls through POI (one row a line, "header: value" pairs, or a JSON QA list [{"Q","A"}] for the QA split type).
// It reports progress to the listener and stops (leaving a warning) once the listener asks to stop.
package kd.bos.gptas.kmbase.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.api.km.split.SplitType;

public class FileDocParser implements DocParser {
    private final String extension;
    private SplitType splitType = SplitType.PARAGRAPH;
    private String warnMsg = "";

    public FileDocParser(String fileType) {
        String ext = fileType == null ? "" : fileType.trim().toLowerCase();
        this.extension = ext.startsWith(".") ? ext.substring(1) : ext;
    }

    @Override
    public void setSplitType(SplitType splitType) {
        this.splitType = splitType == null ? SplitType.PARAGRAPH : splitType;
    }

    @Override
    public String getWarnMsg() {
        return warnMsg;
    }

    @Override
    public String parse(InputStream in, String url, ParseListener listener) throws IOException {
        warnMsg = "";
        byte[] bytes = IOUtils.toByteArray(in);
        if (stopped(listener)) {
            return "";
        }
        switch (extension) {
            case "docx":
                return parseDocx(bytes, listener);
            case "pdf":
                return parsePdf(bytes, listener);
            case "xlsx":
            case "xls":
                return parseWorkbook(bytes, listener);
            case "doc":
                try (WordExtractor extractor = new WordExtractor(new ByteArrayInputStream(bytes))) {
                    listener.updateProgress(" (1/1)");
                    return extractor.getText().trim();
                }
            default:
                listener.updateProgress(" (1/1)");
                return decode(bytes);
        }
    }

    private boolean stopped(ParseListener listener) {
        if (listener.getStop()) {
            warnMsg = "Parsing was stopped.";
            return true;
        }
        return false;
    }

    /** UTF-8 when the bytes are valid UTF-8 (a BOM is dropped), else GBK. */
    static String decode(byte[] bytes) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GBK"));
        }
    }

    private String parseDocx(byte[] bytes, ParseListener listener) throws IOException {
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            List<IBodyElement> elements = document.getBodyElements();
            List<String> lines = new ArrayList<>();
            int index = 0;
            for (IBodyElement element : elements) {
                index++;
                if (stopped(listener)) {
                    break;
                }
                if (element instanceof XWPFParagraph) {
                    String text = ((XWPFParagraph) element).getText().trim();
                    if (!text.isEmpty()) {
                        lines.add(text);
                    }
                } else if (element instanceof XWPFTable) {
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        List<String> cells = new ArrayList<>();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            cells.add(cell.getText().trim());
                        }
                        lines.add(String.join(" | ", cells));
                    }
                }
                if (index % 50 == 0 || index == elements.size()) {
                    listener.updateProgress(" (" + index + "/" + elements.size() + ")");
                }
            }
            return String.join("\n", lines);
        }
    }

    private String parsePdf(byte[] bytes, ParseListener listener) throws IOException {
        try (PDDocument document = PDDocument.load(bytes)) {
            int pages = document.getNumberOfPages();
            StringBuilder text = new StringBuilder();
            PDFTextStripper stripper = new PDFTextStripper();
            for (int page = 1; page <= pages; page++) {
                if (stopped(listener)) {
                    break;
                }
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String pageText = stripper.getText(document).trim();
                if (!pageText.isEmpty()) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(pageText);
                }
                listener.updateProgress(" (page " + page + "/" + pages + ")");
            }
            return text.toString();
        }
    }

    private String parseWorkbook(byte[] bytes, ParseListener listener) throws IOException {
        DataFormatter formatter = new DataFormatter();
        List<String> lines = new ArrayList<>();
        JSONArray qas = new JSONArray();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
            int sheets = workbook.getNumberOfSheets();
            for (int s = 0; s < sheets; s++) {
                if (stopped(listener)) {
                    break;
                }
                Sheet sheet = workbook.getSheetAt(s);
                List<String> headers = null;
                if (sheets > 1 && splitType != SplitType.QA) {
                    lines.add("# " + sheet.getSheetName());
                }
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < Math.max(row.getLastCellNum(), 0); c++) {
                        Cell cell = row.getCell(c);
                        cells.add(cell == null ? "" : formatter.formatCellValue(cell).trim());
                    }
                    if (String.join("", cells).isEmpty()) {
                        continue;
                    }
                    if (headers == null) {
                        headers = cells;
                        continue;
                    }
                    if (splitType == SplitType.QA) {
                        JSONObject qa = new JSONObject(true);
                        qa.put("Q", cells.get(0));
                        qa.put("A", cells.size() > 1 ? cells.get(1) : "");
                        qas.add(qa);
                    } else {
                        List<String> pairs = new ArrayList<>();
                        for (int c = 0; c < cells.size(); c++) {
                            if (!cells.get(c).isEmpty()) {
                                String header = c < headers.size() && !headers.get(c).isEmpty() ? headers.get(c) : "col" + (c + 1);
                                pairs.add(header + ": " + cells.get(c));
                            }
                        }
                        lines.add(String.join("; ", pairs));
                    }
                }
                listener.updateProgress(" (sheet " + (s + 1) + "/" + sheets + ")");
            }
        }
        return splitType == SplitType.QA ? qas.toJSONString() : String.join("\n", lines);
    }
}

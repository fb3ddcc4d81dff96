/*
 * Drives the modal page that previews an uploaded QA workbook and then imports it. The file URL
 * and name arrive as show parameters and are parsed through ExcelParserTool. After a successful
 * parse they are kept in the page cache, so every later event re-reads and re-parses the file from
 * the temp file cache rather than holding parsed data. The sheet combo, the start row and the
 * column field steer a preview of at most ten question/answer pairs. A replacement file can be
 * uploaded through the change-file button, and the OK operation turns the rows into Q/A objects,
 * saves them through KMDataService and closes this page and the wizard that opened it.
 */
package kd.ai.km.base.qa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.km.service.KMDataService;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: QA 类型 excel 导入的配置页面
 */
public class ImportQaConfigPlugin extends AbstractBasePlugIn implements UploadListener {
    private static final Log log = LogFactory.getLog(ImportQaConfigPlugin.class);
    /**
     * Button key that gets both a click listener and an upload listener; its uploads arrive in
     * upload.
     */
    private static final String BTN_CHANGE_FILE = "buttonap";
    private static final String BTN_OK = "buttonok";
    /**
     * Operation key of the OK button; afterDoOperation imports only for this key.
     */
    private static final String OP_OK = "dook";
    /**
     * Resource project passed to every ResManager.loadKDString call here.
     */
    private static final String SYSTEM_TYPE = "ai-km";

    @Override
    public void registerListener(EventObject e) {
        Button button = this.getControl(BTN_CHANGE_FILE);
        button.addClickListener(this);
        button.addUploadListener(this);
        Button buttonOk = this.getControl(BTN_OK);
        buttonOk.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Parameters come from ImportQaPlugin.showConfigForm, where FILE_SIZE is set as an
        // Integer; a missing entry fails the unboxing below and lands in the catch.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        try {
            String fileName = (String)customParams.get(ImportQaPlugin.FILE_NAME);
            int fileSize = (Integer)customParams.get(ImportQaPlugin.FILE_SIZE);
            // Labels are set before parsing, so they show the file even when parsing then fails.
            setLabelValue(fileName, fileSize);
            String fileUrl = (String)customParams.get(ImportQaPlugin.FILE_URL);
            ExcelParserData data = parserExcel(fileName, fileUrl);
            setComboEditValue(data);
            excelPreview(data.getData());
            // URL and name are cached only after the parse succeeded; later row, column and sheet
            // changes and the OK operation re-read the file through them.
            cacheFileUrl(fileUrl, fileName);
        } catch (Exception ex) {
            log.error(ex);
            this.getView().showErrorNotification(
                ResManager.loadKDString("文件解析失败，请检查文件后重新上传。", "ImportQaConfigPlugin_3", SYSTEM_TYPE));
        }
    }

    private void cacheFileUrl(String fileUrl, String fileName) {
        getPageCache().put(ImportQaPlugin.FILE_URL, fileUrl);
        getPageCache().put(ImportQaPlugin.FILE_NAME, fileName);
    }

    /**
     * The text after the last dot picks the reader; a name without a dot yields the whole name,
     * which ExcelParserTool opens as xlsx.
     */
    private ExcelParserData parserExcel(String fileName, String fileUrl) throws IOException {
        // 获取后缀文件
        String type = fileName.substring(fileName.lastIndexOf(".") + 1);
        // 获取文件
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = tempFileCache.getInputStream(fileUrl)) {
            // The byte count is read before parsing consumes the stream; upload shows it as the
            // file size.
            int available = inputStream.available();
            ExcelParserData data = ExcelParserTool.parse(inputStream, type);
            data.setSize(available);
            return data;
        }
    }

    /**
     * 设置预览
     */
    private void excelPreview(JSONObject data) {
        if (data == null) {
            return;
        }
        // The combo value is the sheet index as a string, matching the top-level keys of the
        // parsed data.
        String sheet = (String)(this.getModel().getValue("combofield"));
        BigDecimal row = (BigDecimal)(this.getModel().getValue("row"));
        int rowIntValue = row.intValue();
        // The row and clo fields are 1-based and clamped to at least 1; the row becomes a 0-based
        // row key below, and clo picks the question column.
        rowIntValue = Math.max(rowIntValue, 1);
        BigDecimal clo = (BigDecimal)(this.getModel().getValue("clo"));
        int cloIntValue = clo.intValue();
        cloIntValue = Math.max(cloIntValue, 1);
        JSONObject rowData = (JSONObject)data.get(sheet);
        // 空的 sheet 没有解析数据
        if (rowData == null) {
            // A visible sheet with no non-blank cells is offered in the combo but has no data key,
            // so the preview is just cleared.
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        // Row keys are sheet row numbers with gaps for blank or hidden rows, so the rows run up
        // to the last key, and the start is clamped to that.
        int rowCount = rowData.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1) + 1;
        // Example: keys 0, 2 and 5 give rowCount 6; a start row of 1 reads keys 0 to 5, and a
        // start row of 10 is clamped to 6 and reads key 5 alone.
        int index = Math.min(rowIntValue, rowCount);
        int maxLine = 10;
        int lineNum = 0;
        this.getModel().deleteEntryData("entryentity");
        // At most maxLine rows are shown, counted by lineNum, which is also the entry row index
        // written below.
        for (int i = index - 1; i < rowCount && lineNum <= maxLine - 1; i++) {
            JSONObject cellData = (JSONObject)rowData.get(i + "");
            // A missing row key adds no preview line and does not advance lineNum.
            if (cellData == null) {
                continue;
            }
            this.getModel().createNewEntryRow("entryentity");
            // Cell keys are column indices, but the cap uses the count of non-blank cells.
            // Example: clo 1 takes key 0 as question and key 1 as answer; clo 3 on a row with two
            // cells becomes 2, taking keys 1 and 2.
            int cellIndex = Math.min(cloIntValue, cellData.size());
            this.getModel().setValue("question", cellData.get(cellIndex - 1 + ""), lineNum);
            this.getModel().setValue("answer", cellData.get(cellIndex + ""), lineNum);
            lineNum++;
        }
    }

    /**
     * 设置下拉列表
     *
     * @param parserData 解析的数据
     */
    private void setComboEditValue(ExcelParserData parserData) {
        Map<Integer, String> sheets = parserData.getSheetNames();
        List<ComboItem> comboItems = new ArrayList<>(sheets.size());
        ComboItem selectedFirst = null;
        for (Map.Entry<Integer, String> entry : sheets.entrySet()) {
            ComboItem comboItem = new ComboItem(new LocaleString(entry.getValue()), String.valueOf(entry.getKey()));
            comboItem.setId(String.valueOf(entry.getKey()));
            // The first sheet in the map's iteration order is preselected; hidden sheets were left
            // out by the parser, so only visible sheets are offered.
            if (selectedFirst == null) {
                selectedFirst = comboItem;
            }
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl("combofield");
        comboEdit.setComboItems(comboItems);
        if (selectedFirst != null) {
            this.getModel().setValue("combofield", selectedFirst.getValue());
        }
    }

    /**
     * 设置文件的基本信息
     *
     * @param fileName 文件名
     * @param fileSize 文件大小
     */
    private void setLabelValue(String fileName, int fileSize) {
        BigDecimal bytesPerKb = new BigDecimal(1024);
        // Example: 1536 bytes gives 1.50KB; the result keeps two decimals with half-up rounding.
        BigDecimal sizeInKb = new BigDecimal(fileSize).divide(bytesPerKb, 2, RoundingMode.HALF_UP);
        Label filename = this.getControl("filename");
        Label filesize = this.getControl("filesize");
        filename.setText(fileName);
        filesize.setText(sizeInKb + "KB");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "row":
            case "clo":
            case "combofield":
                // Each of the three fields re-parses the cached file before the preview is
                // rebuilt.
                try {
                    this.getView()
                        .showLoading(new LocaleString(ResManager.loadKDString("加载中", "ImportQaConfigPlugin_2", SYSTEM_TYPE)));
                    excelPreview(getExcelDataFromCache());
                } catch (Exception ex) {
                    log.error(ex);
                }
                // hideLoading sits after the try, so the loading mask closes whether or not the
                // preview fails; failures are only logged.
                this.getView().hideLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the file afresh from the temp file cache on each call, using the URL and name that
     * cacheFileUrl stored.
     */
    private JSONObject getExcelDataFromCache() throws IOException {
        String url = getPageCache().get(ImportQaPlugin.FILE_URL);
        String name = getPageCache().get(ImportQaPlugin.FILE_NAME);
        ExcelParserData excelParserData = parserExcel(name, url);
        return excelParserData.getData();
    }

    /**
     * 覆盖上传文件
     *
     * @param evt 事件
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            evt.setCancel(true);
            return;
        }
        Object[] names = evt.getNames();
        // This handler casts the first URL and name straight to String; any further files are
        // ignored.
        String url = (String)urls[0];
        String fileName = (String)names[0];
        try {
            // Here the size comes from the parsed stream, not from the event; nothing is changed
            // or cached unless parsing succeeds, so a failed replacement keeps the previous file
            // for later previews and the import.
            ExcelParserData excelParserData = parserExcel(fileName, url);
            setLabelValue(fileName, excelParserData.getSize());
            setComboEditValue(excelParserData);
            excelPreview(excelParserData.getData());
            cacheFileUrl(url, fileName);
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(
                ResManager.loadKDString("文件解析失败，请检查文件后重新上传。", "ImportQaConfigPlugin_3", SYSTEM_TYPE));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (OP_OK.equals(operateKey)) {
            try {
                // Only IOException becomes a notification, and in that case closePage is not
                // reached, so the page stays open.
                JSONObject excelDataFromCache = getExcelDataFromCache();
                JSONArray jsonArray = buildQAData(excelDataFromCache);
                saveQa(jsonArray);
                closePage();
            } catch (IOException e) {
                log.error(e);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("文件解析失败，请检查文件后重新上传。", "ImportQaConfigPlugin_3", SYSTEM_TYPE));
            }
        }
    }

    /**
     * 关闭配置弹窗和向导页面
     */
    private void closePage() {
        // The configuration page closes first, then the wizard; sendFormAction hands the wizard's
        // pending close to the client from this request.
        this.getView().close();
        IFormView parentView = this.getView().getParentView();
        parentView.close();
        this.getView().sendFormAction(parentView);
    }

    /**
     * 批量保存 QA 类型数据
     *
     * @param jsonArray QA 数据
     */
    private void saveQa(JSONArray jsonArray) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // These three parameters were forwarded by ImportQaPlugin from its own show parameters;
        // useOrg must parse as a long.
        String formId = (String)formShowParameter.getCustomParam("formId");
        String useOrg = (String)formShowParameter.getCustomParam("useOrg");
        String groupId = (String)formShowParameter.getCustomParam("groupId");
        KMDataService kmDataService = KMDataService.create();
        Map<Integer, String> msg =
            kmDataService.batchCreateQAKMObject(formId, Long.parseLong(useOrg), groupId, jsonArray, null);
        showErrorMsg(msg);
    }

    /**
     * 显示异常信息
     *
     * @param msg 异常信息的 map
     */
    private void showErrorMsg(Map<Integer, String> msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, String> entry : msg.entrySet()) {
            builder
                .append(String.format(ResManager.loadKDString("第%1s行导入失败：%2s", "ImportQaConfigPlugin_1",
                        SYSTEM_TYPE),
                    entry.getKey() + 1, entry.getValue()));
            builder.append("\n");
        }
        this.getView()
            .showMessage(ResManager.loadKDString("导入失败", "ImportQaConfigPlugin_0", SYSTEM_TYPE), builder.toString(),
                MessageTypes.Default);

    }

    /**
     * 将数据转换为保存的 json 结构
     *
     * @param excelDataFromCache 转换后的数据
     * @return json 结构的数据
     */
    private JSONArray buildQAData(JSONObject excelDataFromCache) {
        if (excelDataFromCache == null) {
            return null;
        }
        JSONArray qaData = new JSONArray();
        BigDecimal row = (BigDecimal)(this.getModel().getValue("row"));
        int rowIntValue = row.intValue();
        rowIntValue = Math.max(rowIntValue, 1);
        BigDecimal clo = (BigDecimal)(this.getModel().getValue("clo"));
        int cloIntValue = clo.intValue();
        cloIntValue = Math.max(cloIntValue, 1);
        // Unlike the preview, this loop takes every sheet key in the parsed data, not only the
        // selected one, and has no row limit; the same start row and column apply to each sheet.
        for (String sheet : excelDataFromCache.keySet()) {
            JSONObject rowData = (JSONObject)excelDataFromCache.get(sheet);
            int rowCount = rowData.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1) + 1;
            int index = Math.min(rowIntValue, rowCount);
            for (int i = index - 1; i < rowCount; i++) {
                JSONObject cellData = (JSONObject)rowData.get(i + "");
                if (cellData == null) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                // Same column rule as excelPreview: question from key cellIndex-1 and answer from
                // key cellIndex, either of which may be absent and stored as null.
                int cellIndex = Math.min(cloIntValue, cellData.size());
                jsonObject.put("Q", cellData.get(cellIndex - 1 + ""));
                jsonObject.put("A", cellData.get(cellIndex + ""));
                qaData.add(jsonObject);
            }
        }
        return qaData;
    }

}

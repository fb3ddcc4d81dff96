/*
 * Holds the result of parsing an Excel file: the cell texts nested by sheet, row and column, the
 * sheet names by index, and the file size in bytes, all set by the parser and read back through
 * the getters.
 */
package kd.ai.km.base.qa;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * @description: excel 解析结果
 */
public class ExcelParserData {

    /**
     * 解析出的单元格数据, 类似于{ "0": { "0": { "0": "问题", "1": "答案" } } }, 最外一层key为sheet序号,
     * 第二层key为行号, 第三层key为列号, 值为单元格文本
     */
    private JSONObject data;

    /**
     * sheet序号 -> sheet名称, 包含没有数据的可见sheet
     */
    private Map<Integer, String> sheetNames;

    /**
     * 文件大小, 单位字节
     */
    private int size;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Map<Integer, String> getSheetNames() {
        return sheetNames;
    }

    public void setSheetNames(Map<Integer, String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    /**
     * As an int, the size can go up to Integer.MAX_VALUE bytes.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}

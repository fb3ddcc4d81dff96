// Stand-in for the host platform: knowledge helpers: the split type of a file by its extension.
package kd.bos.gptas.kmbase.utils;

import kd.bos.gptas.api.km.split.SplitType;

public class KnowledgeUtils {

    public static SplitType getSplitTypeByExtention(String extension, boolean isQAKnowledge) {
        String ext = extension == null ? "" : extension.trim().toLowerCase();
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        if ("xls".equals(ext) || "xlsx".equals(ext)) {
            return isQAKnowledge ? SplitType.QA : SplitType.ROW;
        }
        if ("md".equals(ext) || "markdown".equals(ext)) {
            return SplitType.MARKDOWN;
        }
        return SplitType.PARAGRAPH;
    }
}

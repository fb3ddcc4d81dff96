// Stand-in for the host platform: how a parsed document is laid out for splitting (by file extension).
package kd.bos.gptas.api.km.split;

public class SplitType {
    /** Paragraphs of text, one a line. */
    public static final SplitType PARAGRAPH = new SplitType("PARAGRAPH");
    /** Markdown kept as written. */
    public static final SplitType MARKDOWN = new SplitType("MARKDOWN");
    /** A table, one row a line as "header: value" pairs. */
    public static final SplitType ROW = new SplitType("ROW");
    /** A table of question/answer rows, given as a JSON list [{"Q", "A"}]. */
    public static final SplitType QA = new SplitType("QA");

    private final String name;

    private SplitType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

package kd.ai.km.management.model;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

import org.apache.commons.lang3.StringUtils;

/**
 * Derives a knowledge base code from its name. The code passes the create form's own check (at
 * most 12 lower-case letters and digits) and names no existing form, since the knowledge base's
 * entities are created as aikm_&lt;code&gt;, aikm_&lt;code&gt;_qa and aikm_&lt;code&gt;_group.
 * Latin letters and digits of the name are kept (letters in lower case), other characters such as
 * Chinese ones become the base-36 digits of their code point, and spaces and ASCII punctuation are
 * dropped, and the result is cut to 12 characters. When the code is taken, a numeric suffix
 * replaces its last characters as needed.
 */
public class KnowledgeCodeGenerator {
    private static final int MAX_LENGTH = 12;
    private static final String ENTITY_PREFIX = "aikm_";
    private static final String DEFAULT_CODE = "km";

    /**
     * 根据知识库名称生成知识库编码
     *
     * @param name 知识库名称
     * @return 未被占用的知识库编码
     */
    public static String generateKnowledgeCode(String name) {
        String base = baseCode(name);
        if (!isTaken(base)) {
            return base;
        }
        // Unbounded; ends at the first free code. Example: taken "knowledgebas" tries
        // "knowledgeba1" up to "knowledgeba9", then "knowledgeb10"; taken "km" tries "km1".
        for (long suffix = 1; ; suffix++) {
            String text = String.valueOf(suffix);
            String code = base.substring(0, Math.min(base.length(), MAX_LENGTH - text.length())) + text;
            if (!isTaken(code)) {
                return code;
            }
        }
    }

    private static String baseCode(String name) {
        StringBuilder code = new StringBuilder();
        if (name != null) {
            String text = name.trim();
            // Reading stops once 12 characters are built, but one base-36 chunk can overshoot; the
            // cut below brings it back to 12.
            for (int i = 0; i < text.length() && code.length() < MAX_LENGTH; ) {
                int codePoint = text.codePointAt(i);
                i += Character.charCount(codePoint);
                if ((codePoint >= 'a' && codePoint <= 'z') || (codePoint >= '0' && codePoint <= '9')) {
                    code.append((char) codePoint);
                } else if (codePoint >= 'A' && codePoint <= 'Z') {
                    code.append((char) (codePoint - 'A' + 'a'));
                } else if (codePoint > 0x7F && !Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) {
                    // Each such character adds 2 to 4 base-36 digits, e.g. code point 30693
                    // becomes "nol".
                    code.append(Integer.toString(codePoint, Character.MAX_RADIX));
                }
            }
        }
        // A null name, or one with only spaces and punctuation, gives "km", which then goes
        // through the same taken check.
        if (code.length() == 0) {
            return DEFAULT_CODE;
        }
        return code.length() > MAX_LENGTH ? code.substring(0, MAX_LENGTH) : code.toString();
    }

    /**
     * A code is taken when a form is registered under aikm_&lt;code&gt; or one of the numbers its
     * knowledge base would create.
     */
    private static boolean isTaken(String code) {
        String number = ENTITY_PREFIX + code;
        // All three forms would be created for the code, so the code counts as taken if any one of
        // them exists.
        return exists(number) || exists(number + "_qa") || exists(number + "_group");
    }

    private static boolean exists(String number) {
        return StringUtils.isNotBlank(MetadataDao.getIdByNumber(number, MetaCategory.Form));
    }
}

// Stand-in for the host platform: reads a document's text (FileParseFactory gives one per file type).
package kd.bos.gptas.api.km;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.gptas.api.km.split.SplitType;

public interface DocParser {

    void setSplitType(SplitType splitType);

    String parse(InputStream in, String url, ParseListener listener) throws IOException;

    /** A warning left by the last parse ("" when none). */
    String getWarnMsg();
}

// Stand-in for the host platform: gives the document parser of a file type (its extension).
package kd.bos.gptas.kmbase.parser;

import kd.bos.gptas.api.km.DocParser;

public class FileParseFactory {

    public static DocParser getParser(String fileType, String entityNumber) {
        return new FileDocParser(fileType);
    }
}

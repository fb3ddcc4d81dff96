// Stand-in for the host platform: a file posted to an OpenAPI method (in JSON: fileName, and fileData in base64).
package kd.bos.openapi.common.result;

public class OpenApiFile {
    private String fileName;
    private byte[] fileData;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
}

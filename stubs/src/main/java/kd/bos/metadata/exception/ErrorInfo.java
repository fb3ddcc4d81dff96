// Stand-in for the host platform: an error the designer reports when it refuses to save a metadata.
package kd.bos.metadata.exception;

public class ErrorInfo {
    private final String error;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return error;
    }
}

// Stand-in for the host platform: error codes of the AI services.
package kd.bos.gptas.common;

import kd.bos.exception.ErrorCode;

public enum GptasErrorCode {
    VECTOR_STORE_WRITE_ERROR("gptas.vector.001", "Writing to the vector store failed.");

    private final String code;
    private final String message;

    GptasErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode toErrorCode() {
        return new ErrorCode(code, message);
    }
}

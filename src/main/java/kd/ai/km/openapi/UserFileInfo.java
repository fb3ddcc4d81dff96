package kd.ai.km.openapi;

import com.alibaba.fastjson.JSON;

/**
 * The upload status of one file, kept as JSON in the user's file cache: status A while it is being
 * imported, C when done, E with an error message when it failed.
 */
public class UserFileInfo {
    private Long fileId;
    private String userId;
    private String fileName;
    private int fileSize;
    private String fileType;
    private String status;
    private String errorMsg;
    private long createdTime;

    /**
     * A new record stamped with the current time as its creation time.
     */
    public static UserFileInfo newCacheUserInfo() {
        // The constructor sets no time; records read back through fromJsonString keep their stored
        // creation time, so only new records come from here.
        UserFileInfo info = new UserFileInfo();
        info.setCreatedTime(System.currentTimeMillis());
        return info;
    }

    public static UserFileInfo fromJsonString(String json) {
        // fastjson maps JSON keys to the setters by name, so renaming a property stops records
        // already in the cache from reading back into it.
        return JSON.parseObject(json, UserFileInfo.class);
    }

    public String toJsonString() {
        // Written through the getters; with fastjson's defaults, null fields such as errorMsg on a
        // file still being imported are left out of the JSON.
        return JSON.toJSONString(this);
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}

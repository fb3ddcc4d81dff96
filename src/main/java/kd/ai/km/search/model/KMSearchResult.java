/*
 * Carries one search hit as a plain mutable bean: the matched text chunk, identifiers and
 * descriptive fields of the file or bill it belongs to, and its similarity score. Each field is
 * read and written only through its own getter and setter, with no validation and no derived
 * values, so callers fill it field by field and read back exactly what was set.
 */
package kd.ai.km.search.model;

/**
 * One retrieval hit as the OpenAPI returns it: the matched chunk and the file or bill it comes from.
 */
public class KMSearchResult {
    /**
     * Boxed like chunkId, fileId and repoId, so an identifier that was never set reads as null
     * rather than zero.
     */
    private Long businessId;
    private String chunk;
    private Long chunkId;
    private Long fileId;
    private String fileName;
    private String filePath;
    private String fileType;
    /**
     * Held as text rather than a number, so the size keeps whatever form it was given in.
     */
    private String fileSize;
    private String title;
    private String url;
    private String source;
    /**
     * Primitive, so a hit whose flag was never set reads as false.
     */
    private boolean needCached;
    /**
     * Boxed, so an unset order reads as null, unlike pageNum, which reads as 0 when never set.
     */
    private Integer order;
    private int pageNum;
    private Long repoId;
    /**
     * Reads 0.0 when never set; nothing here limits its range or direction.
     */
    private double similarity;

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public Long getChunkId() {
        return chunkId;
    }

    public void setChunkId(Long chunkId) {
        this.chunkId = chunkId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Boolean getter named with "is", as bean tools expect for a primitive boolean property.
     */
    public boolean isNeedCached() {
        return needCached;
    }

    public void setNeedCached(boolean needCached) {
        this.needCached = needCached;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }
}

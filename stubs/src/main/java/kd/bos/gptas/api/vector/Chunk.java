// Stand-in for the host platform: one piece of knowledge held in a vector store, with where it came from.
package kd.bos.gptas.api.vector;

public class Chunk {
    private Long id;
    private String entityId;
    private Long knowledgeId;
    private String knowledgeName;
    private Long groupId;
    private String chunkType = "TEXT";
    private String content;
    private String extendContent;
    private Integer chunkSeq;

    public Chunk(long id, String entityId, long knowledgeId, String content) {
        this.id = id;
        this.entityId = entityId;
        this.knowledgeId = knowledgeId;
        this.content = content;
    }

    /** A copy, so results handed out never change what the store holds. */
    public Chunk copy() {
        Chunk copy = new Chunk(id == null ? 0L : id, entityId, knowledgeId == null ? 0L : knowledgeId, content);
        copy.id = id;
        copy.knowledgeId = knowledgeId;
        copy.knowledgeName = knowledgeName;
        copy.groupId = groupId;
        copy.chunkType = chunkType;
        copy.extendContent = extendContent;
        copy.chunkSeq = chunkSeq;
        return copy;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public void setKnowledgeName(String knowledgeName) {
        this.knowledgeName = knowledgeName;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getChunkType() {
        return chunkType;
    }

    public void setChunkType(String chunkType) {
        this.chunkType = chunkType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }

    public Integer getChunkSeq() {
        return chunkSeq;
    }

    public void setChunkSeq(Integer chunkSeq) {
        this.chunkSeq = chunkSeq;
    }

    @Override
    public String toString() {
        return entityId + "#" + id + "[" + chunkType + "] " + content;
    }
}
